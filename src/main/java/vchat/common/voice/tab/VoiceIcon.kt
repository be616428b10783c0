package vchat.common.voice.tab

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.kevin.core.imageloader.FaceImageView
import vchat.common.R
import vchat.common.entity.RoomUser

/**
 * Floating icon of the room the user is in, showing its owner's avatar; its header leads back to
 * the room and its close button leaves it.
 */
class VoiceIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var user: RoomUser? = null
        set(value) {
            // The field is stored even when the header view is missing.
            field = value
            findViewById<FaceImageView>(R.id.header)?.apply {
                asCircle()
                // A null user still reloads the header, with an empty path in place of an avatar.
                loadImage(value?.getThumbnailAvatar() ?: "")
            }
        }
}
