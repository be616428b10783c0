/*
 * Records mono AAC audio from the microphone into a file named by timestamp, and reports loudness
 * and duration to a listener. startRecording configures and starts a MediaRecorder, notes the
 * start time and starts a loop on a Handler that turns the peak amplitude into decibels every 100
 * ms. The loop keeps rescheduling itself while a recorder exists. stopRecording releases the
 * recorder, reports the path and elapsed time and returns that time, while discardRecording
 * releases it and deletes the file. The recorder, outputPath and startTime are shared across these
 * calls, so startRecording has to come first.
 */
package vchat.common.audio;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import com.blankj.utilcode.util.TimeUtils;
import com.kevin.core.utils.BuildTypeUtil;

import java.io.File;

import vchat.common.util.SavePathUtils;

public class AudioRecorderUtils {

    public static interface OnAudioStatusUpdateListener {
        public void onRecordComplete(String filePath, long time);

        public void onAmplitudeUpdate(double db, long durationTime);
    }

    //文件路径
    private String outputPath;
    private MediaRecorder recorder;
    private OnAudioStatusUpdateListener statusListener;

    /**
     * Set only after recorder.start() succeeds, and used as the base for every reported duration.
     */
    private long startTime;
    private long stopTime;
    //记录音频录制时间

    //轮询振幅的handler
    private final Handler handler = new Handler();
    //更新间隔
    private int pollIntervalMs = 100;
    /**
     * 振幅基准值
     */
    private int amplitudeDivisor = 1;
    /**
     * Each run calls pollAmplitude, which posts this same runnable again, forming the polling
     * loop.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollAmplitude();
        }
    };

    /**
     * In release builds the default folder name starts with a dot, which hides it from most file
     * browsers.
     */
    public AudioRecorderUtils() {
        //文件路径
        this(Environment.getExternalStorageDirectory() + (BuildTypeUtil.isRelease() ? "/.hellow" : "/hellow") + "/record/");
    }

    /**
     * Creates the directory if it is missing and ignores the mkdirs result.
     */
    public AudioRecorderUtils(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void pollAmplitude() {
        if (recorder != null) {
            // The amplitude is divided by amplitudeDivisor (1), so the ratio is the raw peak since
            // the previous poll.
            double ratio = (double)recorder.getMaxAmplitude() / amplitudeDivisor;
            double db = 0;//分贝
            // The value is converted only when the ratio is above 1; for example, a peak of 1000
            // gives 20 × log10(1000) = 60 dB. Silence (0 or 1) produces no callback.
            if (ratio > 1) {
                db = 20 * Math.log10(ratio);

                if (statusListener != null) {
                    //振幅，录音时长
                    statusListener.onAmplitudeUpdate(db, System.currentTimeMillis() - startTime);
                }
            }
            // Rescheduling happens only while the recorder is non-null, so stop or discard ends
            // the loop on its next tick.
            handler.postDelayed(pollRunnable, pollIntervalMs);
        }
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when it has no valid data; the catch still
     * resets and releases the recorder before the file is deleted and the path is cleared.
     */
    public void discardRecording() {
        try {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
        } catch (RuntimeException e) {
            if (recorder != null) {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
        }

        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
        }

        outputPath = "";
    }

    /**
     * 设置音频录制状态监听
     */
    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener listener) {
        statusListener = listener;
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        // An existing recorder is reused; otherwise a new one is created.
        if (recorder == null) {
            recorder = new MediaRecorder();
        }

        try {
            recorder.setAudioChannels(1);
            //设置麦克风
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs the source, then the output format, then the encoder settings,
            // then prepare and start; changing this order makes it throw IllegalStateException.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);
            // The file name is the current time in milliseconds.
            outputPath = SavePathUtils.getFilePath(TimeUtils.getNowMills() + "", ".acc");
            recorder.setOutputFile(outputPath);

            //设置最大录制的时长
            recorder.setMaxDuration(10 * 60 * 1000);

            recorder.prepare();
            recorder.start();

            // The start time is taken after start() so that setup time is not counted in the
            // duration.
            startTime = System.currentTimeMillis();
            pollAmplitude();

        } catch (Exception e) {
            // If any setup step fails, the recorder is released, the partial file is deleted and
            // the path is cleared. No listener callback is made in this case.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            if (outputPath != null && outputPath.length() > 0) {
                File file = new File(outputPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            outputPath = "";
        }
    }

    /**
     * Returns 0 when nothing is recording; otherwise it returns the elapsed milliseconds. For
     * example, stopping 4500 ms after the start returns 4500.
     */
    public long stopRecording() {
        if (recorder == null) {
            return 0;
        }
        stopTime = System.currentTimeMillis();

        try {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;

            // The listener receives the path before outputPath is cleared.
            statusListener.onRecordComplete(outputPath, stopTime - startTime);

            outputPath = "";
        } catch (RuntimeException e) {
            try {
                recorder.reset();
                recorder.release();
                recorder = null;

                statusListener.onRecordComplete(outputPath, stopTime - startTime);

                File file = new File(outputPath);
                if (file.exists()) {
                    file.delete();
                }

                outputPath = "";
            } catch (Exception e1) {
            }
        }

        return stopTime - startTime;
    }

}
