/*
 * Callback contract for two events, each carrying one Long value.
 */
package vchat.common.agora

interface VoiceEngineListener {
    fun onVoiceEventFirst(value: Long)

    fun onVoiceEventSecond(value: Long)

}
