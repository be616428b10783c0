package vchat.contacts.model

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.annotations.SerializedName
import com.kevin.core.http.net.RestClient
import vchat.common.greendao.user.User
import vchat.common.mvp.StorageContext
import vchat.common.provider.ProviderFactory
import vchat.common.provider.contacts.UserStore

/**
 * UserInternalProvider over the server: profiles come from getOtherUserInfo through the local
 * user store; each relation change is made on the server and its answer kept locally, which
 * tells the screens showing that user (UserChangeEvent).
 */
@Route(path = "/contacts/model/interface")
class UserInternalProviderImpl : UserInternalProvider {

    /** The relation the server now holds between the logged-in user and the other one. */
    class RelationResult {
        @SerializedName("relation")
        var relation: Int = 0
    }

    override fun init(context: Context?) {
    }

    override fun getUserById(userId: Long): User {
        return UserStore.of(null).fetch("slave_id", userId)
    }

    override fun getUserByRyId(ryId: String?): User {
        return UserStore.of(null).fetch("slave_ry_id", ryId)
    }

    override fun toggleFollow(storageContext: StorageContext, userId: Long) {
        changeRelation("/xchat/user/userApi/ToggleFollow", userId)
    }

    override fun removeContact(userId: Long) {
        changeRelation("/xchat/user/userApi/RemoveContact", userId)
    }

    override fun toggleBlock(storageContext: StorageContext, user: User) {
        changeRelation("/xchat/user/userApi/ToggleBlock", user.userId)
    }

    private fun changeRelation(path: String, userId: Long) {
        val result = RestClient.builder().url(path).params("target_id", userId)
            .build(RelationResult::class.java).execute()
        ProviderFactory.getInstance().relationProvider.updateStatus(userId, result.relation)
    }
}
