package vchat.common.manager

import vchat.common.entity.response.ConfigInfo

/**
 * State shared across the home screens: whether a dialog of one of them (the newbie list's offer)
 * is up, so another does not open on top of it.
 */
class PublicManager private constructor() {

    /**
     * Volatile, so a value set on one thread is seen on the others.
     */
    @Volatile
    private var active = false

    /** Marks a home dialog as shown (true) or gone (false). */
    fun setActive(active: Boolean) {
        // This is a single flag, not a count: after two dialogs are shown and one closes, it reads
        // as none shown.
        this.active = active
    }

    fun isDialogShown(): Boolean = active

    /** The clip the voice call screen plays now: the first of the settings' videos, if any. */
    fun currentVideo(): ConfigInfo.VideoItemBean? =
        ConfigManager.getInstance().config.videos?.firstOrNull { !it.video.isNullOrEmpty() }

    companion object {
        /**
         * Created on first use; Kotlin's lazy is synchronized by default.
         */
        @JvmStatic
        val instance: PublicManager by lazy { PublicManager() }
    }
}
