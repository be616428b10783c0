package vchat.common.agora

/**
 * Posted when the voice rooms' open-time window starts (type 1) or ends (type 0).
 */
class VoiceTimeEvent(val type: Int)
