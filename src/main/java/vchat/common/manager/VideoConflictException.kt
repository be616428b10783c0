package vchat.common.manager

/**
 * Thrown when a video call or match cannot start because the user is busy elsewhere; the message
 * says where.
 */
class VideoConflictException(message: String) : Exception(message)
