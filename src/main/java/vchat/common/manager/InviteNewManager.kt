package vchat.common.manager

/**
 * The invite ("pull new") link the app was opened with: its invite code and where the link came
 * from (its "from"), kept until the main page binds the code, then cleared so it is bound once.
 */
class InviteNewManager {
    /**
     * These are held in memory only, so a code that is not yet bound is lost when the process
     * ends.
     */
    companion object {
        private var from: String? = null
        private var inviteCode: String? = null

        @Synchronized
        fun setFrom(from: String?) {
            this.from = from
        }

        @Synchronized
        fun setInviteCode(inviteCode: String?) {
            this.inviteCode = inviteCode
        }

        /** The invite code of the link, or null when there is none (or it was bound). */
        @Synchronized
        fun getInviteCode(): String? = inviteCode

        /** Where the link's code came from, passed as "from" when the code is bound. */
        @Synchronized
        fun getBindCode(): String? = from

        @Synchronized
        fun clearInviteCode() {
            // Both are cleared together, so a later link's from is never paired with an earlier
            // code.
            inviteCode = null
            from = null
        }
    }
}
