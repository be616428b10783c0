/* Stand-in for the qukan media player (in-house, native decoder; written from the callers only):
 * QkmPlayData, the playback report passed to OnInfoListener.onReportPlayData. The callers read
 * nothing from it and the stand-in never reports one. */
package com.qukan.media.player;

public class QkmPlayData {
}
