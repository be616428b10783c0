package vchat.common.provider

import vchat.common.manager.UserManager
import vchat.common.mvp.StorageContext

/**
 * Hands out the storage context of a user; a null id means the logged-in user.
 */
class StorageProvider private constructor() {

    fun getStorageContext(uid: Long?): StorageContext {
        // A null uid falls back to the current user id, read at each call, so it follows a change
        // of logged-in user.
        return StorageContext(uid ?: UserManager.getInstance().user.userId)
    }

    companion object {
        private val instance = StorageProvider()

        @JvmStatic
        fun getInstance(): StorageProvider = instance
    }
}
