/*
 * Starts the video download when waiting begins by delegating to downloadVideo.
 */
package vchat.video.v2

internal fun FaceVideo2Presenter.downloadVideoOnWaitingStart() {
    downloadVideo()
}
