package vchat.common.manager

import com.innotech.deercommon.bean.base.BaseResponse
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import io.rong.imlib.model.Message
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Commands the back end pushes to this user as RongCloud command messages ("RC:CmdMsg", content
 * JSON {"name": ..., "data": ...}), and requests that make the back end push one to another user.
 * "uploadLog": upload this device's log zip.
 */
class CmdMessageManager private constructor() {

    fun handleMessage(message: Message, leftCount: Int) {
        val content = message.content ?: return
        // The content is encoded to its JSON bytes and read as UTF-8. Content that is not JSON is
        // logged and dropped, and a missing name gives "" and lands in the unknown branch.
        val name = try {
            JSONObject(String(content.encode(), Charsets.UTF_8)).optString("name")
        } catch (e: Exception) {
            LogUtil.error(TAG, "unreadable command from ${message.senderUserId}: ${e.message}")
            return
        }
        // leftCount is only logged.
        LogUtil.info(TAG, "command $name from ${message.senderUserId}, $leftCount left")
        when (name) {
            // The upload runs on its own thread so the message callback is not blocked; a failure
            // is only logged.
            CMD_UPLOAD_LOG -> thread(name = "cmd-upload-log") {
                try {
                    UploadManager.uploadDefaultLog()
                } catch (e: Exception) {
                    LogUtil.error(TAG, "log upload failed: ${e.message}")
                }
            }
            else -> LogUtil.info(TAG, "unknown command $name")
        }
    }

    /** Asks the back end to have user uid's app upload its log (off the calling thread). */
    fun requestUploadLog(uid: Long) {
        // One new thread for each call; a failed request is logged and not retried.
        thread(name = "cmd-request-upload-log") {
            try {
                RestClient.builder().url("/xchat/user/userApi/RequestUploadLog")
                    .params("target_user_id", uid)
                    .build(BaseResponse::class.java).execute()
            } catch (e: Exception) {
                LogUtil.error(TAG, "upload-log request for $uid failed: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "cmd_message"
        private const val CMD_UPLOAD_LOG = "uploadLog"

        @JvmStatic
        val instance: CmdMessageManager by lazy { CmdMessageManager() }
    }
}
