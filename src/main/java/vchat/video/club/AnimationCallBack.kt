package vchat.video.club

/** Told when a join banner (VideoClubUserJoinAnimationItem) starts and ends its animation. */
interface AnimationCallBack {
    fun onAnimationStart()

    fun onAnimationEnd()
}
