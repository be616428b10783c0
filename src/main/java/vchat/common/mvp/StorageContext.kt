package vchat.common.mvp

import android.content.Context
import com.blankj.utilcode.util.SPUtils
import com.kevin.core.app.KlCore

/**
 * What a background job needs to know of the user it runs for: the user id, the app context and
 * that user's own preferences.
 */
class StorageContext(uid: Long?) {
    /**
     * A null uid becomes 0, so every such context shares the file "storage_0".
     */
    val uid: Long = uid ?: 0L
    val context: Context = KlCore.getApplicationContext()
    /**
     * One preferences file per user, named by uid: uid 42 uses "storage_42".
     */
    val storage: SPUtils = SPUtils.getInstance("storage_" + this.uid)
}
