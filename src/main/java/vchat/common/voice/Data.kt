package vchat.common.voice

import vchat.common.R

/**
 * Id of the room the user created last; the room page opens the notice editor for it once and
 * then clears it.
 */
@Volatile
var newRoomId: Long = 0L

/** The room categories the server knows (the "category" of CreateVoiceRoom) and their names. */
fun categoryNames(): Map<Int, Int> = mapOf(
        1 to R.string.voice_room_category_chat,
        2 to R.string.voice_room_category_music,
        3 to R.string.voice_room_category_game,
        4 to R.string.voice_room_category_emotion,
        5 to R.string.voice_room_category_friends
)
