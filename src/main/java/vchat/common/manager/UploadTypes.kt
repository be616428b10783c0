package vchat.common.manager

import android.os.Handler
import android.os.Looper
import com.google.gson.annotations.SerializedName

/** Short-lived upload credentials for one object, as getUploadToken returns them. */
class TokenInfo(
    @SerializedName("endpoint") val endpoint: String,
    @SerializedName("bucket") val bucket: String,
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("access_key_id") val accessKeyId: String,
    @SerializedName("access_key_secret") val accessKeySecret: String,
    @SerializedName("security_token") val securityToken: String,
    @SerializedName("expiration") val expiration: String
)

/** The magic-face task the server started; its result arrives later by IM. */
class TaskInfo(@SerializedName("task_id") val taskId: Long)

class AliUploadException(message: String?) : Exception(message)

class MagicFaceMakeException(message: String?) : Exception(message)

/** Hands upload progress to the caller on the main thread. */
class ProgressProxy(private val progress: UploadManager.IProgress) {
    /**
     * Bound to the main looper, so the callback runs on the main thread whatever thread does the
     * upload.
     */
    private val main = Handler(Looper.getMainLooper())

    fun onProgress(value: Float) {
        // The value is posted, not called directly, so it arrives later, in the order it was
        // posted.
        main.post { progress.onProgress(value) }
    }
}
