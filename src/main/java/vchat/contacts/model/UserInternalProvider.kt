package vchat.contacts.model

import com.alibaba.android.arouter.facade.template.IProvider
import vchat.common.greendao.user.User
import vchat.common.mvp.StorageContext

/**
 * The contacts module's user service (route "/contacts/model/interface"): loads a user's profile
 * and changes the logged-in user's relation to them.
 */
interface UserInternalProvider : IProvider {
    /** Blocking: the user's profile from the server, kept in the local store. */
    fun getUserById(userId: Long): User

    fun getUserByRyId(ryId: String?): User

    /** Follows the user, or unfollows a followed one. */
    fun toggleFollow(storageContext: StorageContext, userId: Long)

    /** Removes the user from the contacts. */
    fun removeContact(userId: Long)

    /** Blocks the user, or unblocks a blocked one. */
    fun toggleBlock(storageContext: StorageContext, user: User)
}
