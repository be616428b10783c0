/*
 * A fragment that records a voice clip. Tapping the circular progress button asks for microphone
 * and storage permissions and starts recording on grant. A second tap, the close button, a denial
 * or passing the time limit stops it. AudioRecorderUtils reports elapsed time and amplitude to
 * onAmplitudeUpdate, which drives the progress bar, voice image and time label. It reports the
 * finished file to onRecordComplete, which rejects a clip that is too short, drops a cancelled
 * one, or plays it and opens the send panel. When isContactMode is true, a 3-second countdown runs
 * first, and cancelling or a denial finishes the host activity. Outside that mode, HomePageEvents
 * are posted on start, cancel and reset. Send-success and transmit events return the fragment to
 * idle.
 */
package vchat.video.view;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;

import vchat.common.audio.AudioRecorderUtils;
import vchat.common.base.view.BaseFragmentOlder;
import vchat.common.event.HomePageEvent;
import vchat.common.event.MessageSendSuccessEvent;
import vchat.common.event.RecordTransmitEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.helper.PermissionHelper;
import vchat.common.manager.ConfigManager;
import vchat.common.util.VoicePlayerUtil;
import vchat.common.widget.CircleProgressBar;
import vchat.common.widget.VoiceImageView;
import vchat.video.R;
import vchat.video.utils.RxCountDown;

public class AudioRecordFragment extends BaseFragmentOlder implements AudioRecorderUtils.OnAudioStatusUpdateListener, View.OnClickListener {

    private AudioRecorderUtils audioRecorder;

    private CircleProgressBar progressBar;
    private AppCompatImageView closeButton;
    private AppCompatImageView cameraButton;
    private TextView timeText;
    private VoiceImageView voiceImage;
    private TextView downloadButton;
    private TextView sendText;
    private AppCompatImageView sendButton;

    // 通讯录服务使用
    private boolean isContactMode = false;
    private TextView recordTipText;
    private TextView timerText;
    private View tipsView;
    private TextView sendMessageText;
    private ConstraintLayout voiceLayout;
    /**
     * Time of the last MessageSendSuccessEvent, used to ignore repeats that arrive within one
     * second.
     */
    private long lastSendTime = 0L;

    /**
     * Decides what a tap on the progress bar does: start recording, or stop it.
     */
    private boolean isRecording;
    /**
     * True while the send panel shows; the close button then resets to idle instead of cancelling.
     */
    private boolean isPreviewing;

    /**
     * The constructor defaults of 50 and 1 are replaced by configured values in onCreateView
     * before the views are built.
     */
    private float maxSeconds;
    private float minSeconds;

    /**
     * Empty unless a finished clip passed the checks; onResume replays it when it is not empty.
     */
    private String audioPath;

    /**
     * Whole seconds elapsed, truncated from the recorder's milliseconds.
     */
    private int recordedSeconds;

    // 取消录制状态，如果没在录制中则无此状态
    private boolean isCancelled;

    /**
     * Read from the "contact_bean" argument when arguments exist; only the contact-mode tip uses
     * it.
     */
    private UserBase contactUser;

    public AudioRecordFragment() {
        maxSeconds = 50;
        minSeconds = 1;
        audioPath = "";
        isCancelled = false;
        isPreviewing = false;
    }

    private void setupProgressBar() {
        // Progress is counted in milliseconds, so a 50-second limit gives a total of 50000, the
        // same unit onAmplitudeUpdate passes to setProgress.
        progressBar.setTotalProgress(maxSeconds * 1000);
        progressBar.setOnClickListener(this::onRecordButtonClick);
    }

    private void initViews(View view) {

        if (getArguments() != null) {
            contactUser = (UserBase) getArguments().getSerializable("contact_bean");
        }

        audioRecorder = new AudioRecorderUtils();
        audioRecorder.setOnAudioStatusUpdateListener(this);

        progressBar = view.findViewById(R.id.camera_btn);
        closeButton = view.findViewById(R.id.iv_close);
        cameraButton = view.findViewById(R.id.iv_camera);
        timeText = view.findViewById(R.id.time);
        // With a 50-second limit this reads "00:00 | 00:50".
        timeText.setText("00:00 | " + formatTime(maxSeconds));
        voiceImage = view.findViewById(R.id.image);
        downloadButton = view.findViewById(R.id.download);
        sendText = view.findViewById(R.id.send);
        sendButton = view.findViewById(R.id.iv_send);

        TextView tvTips = view.findViewById(R.id.tv_tips);
        tipsView = view.findViewById(R.id.tips);
        sendMessageText = view.findViewById(R.id.tv_send_message);
        voiceLayout = view.findViewById(R.id.voice_layout);
        recordTipText = view.findViewById(R.id.record_tip);

        closeButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        sendText.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        setupProgressBar();

        timerText = view.findViewById(R.id.timer_text);
        if (isContactMode) {
            sendMessageText.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.VISIBLE);
            tvTips.setText(String.format(getString(R.string.video_string_to), contactUser.getShowRemarkName()));
            recordTipText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // 3 秒倒计时
            RxCountDown.countdown(3).doOnSubscribe(() -> {

            }).subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {
                    if (!isVisible()) {
                        return;
                    }
                    sendMessageText.setVisibility(View.GONE);
                    timerText.setVisibility(View.GONE);
                    tipsView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    requestPermissions();
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Integer integer) {
                    if (!isVisible()) {
                        return;
                    }
                    timerText.setText(String.format(getString(R.string.video_text_number), integer));
                }
            });
        }

    }

    private void onRecordButtonClick(View view) {
        if (!isRecording) {
            // When not recording, recording starts only from the permission-granted callback.
            requestPermissions();
        } else {
            stopRecording();
            progressBar.setProgress(0);
        }
    }

    private void onPermissionDenied(String permission, String permissionName, int requestCode) {
        // In contact mode a denial closes the host activity. Otherwise the fragment runs the same
        // cancel steps as the close button.
        if (isContactMode) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // 取消录音
            isCancelled = true;
            if (progressBar.getHandler() != null) {
                // Clears every pending callback and message on the progress bar's handler.
                progressBar.getHandler().removeCallbacksAndMessages(null);
            }
            stopRecording();
            progressBar.setProgress(0);
            cameraButton.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            recordTipText.setText(getString(R.string.record_start_tip));
            if (!isContactMode)
                EventBus.getDefault().post(new HomePageEvent(0, false));
        }
    }

    private void showSendPanel() {
        isPreviewing = true;
        sendText.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        recordTipText.setVisibility(View.GONE);
        // Fresh full-size params with 53/64/53/101 dp margins shrink the voice area into a card
        // for preview; resetRecording puts back margin-free params.
        ViewGroup.MarginLayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(SizeUtils.dp2px(53), SizeUtils.dp2px(64), SizeUtils.dp2px(53), SizeUtils.dp2px(101));
        voiceLayout.setLayoutParams(layoutParams);
        voiceLayout.setBackgroundResource(R.drawable.video_bg_audio_record);
        voiceLayout.requestLayout();
    }

    /**
     * Returns the fragment to idle: it clears the path, hides the send controls, stops playback,
     * restores the full-size blue layout and resets the time label.
     */
    private void resetRecording() {
        audioPath = "";
        isPreviewing = false;
        downloadButton.setVisibility(View.GONE);
        sendText.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        timeText.setVisibility(View.INVISIBLE);
        voiceImage.setImageResource(R.drawable.common_ic_0);
        progressBar.setVisibility(View.VISIBLE);

        if (!isContactMode) {
            recordTipText.setVisibility(View.VISIBLE);
        }

        VoicePlayerUtil.getInstance().stop();

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        voiceLayout.setLayoutParams(layoutParams);
        voiceLayout.setBackgroundColor(Color.parseColor("#0087E8"));
        voiceLayout.requestLayout();
        timeText.setText(getString(R.string.video_text_time_default) + " " + formatTime(maxSeconds));
        if (!isContactMode) {
            EventBus.getDefault().post(new HomePageEvent(false));
        }
    }

    private void startRecording(String permissionType) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pageAction", "tape_page_click_start");
        // The flags are set before the recorder starts; clearing isCancelled keeps an earlier
        // cancel from dropping this new clip.
        isRecording = true;
        isPreviewing = false;
        isCancelled = false;
        timeText.setVisibility(View.VISIBLE);
        audioRecorder.startRecording();
        cameraButton.setVisibility(View.VISIBLE);
        recordTipText.setText(getString(R.string.record_stop_tip));
        if (!isContactMode)
            EventBus.getDefault().post(new HomePageEvent(true));
    }

    private void requestPermissions() {
        PermissionHelper permissionHelper = new PermissionHelper(getActivity());
        permissionHelper.setDeniedListener(this::onPermissionDenied);
        permissionHelper.setOnGrantedListener(this::startRecording);
        // A grant calls startRecording; a denial calls onPermissionDenied.
        permissionHelper.request("android.permission-group.MICROPHONE", "android.permission-group.STORAGE");
    }

    /**
     * Truncates to whole seconds. Under 60 the result is "00:ss"; under 600 it is "0m:ss". Under
     * 3600 the first digit is total/600 and the minute digit comes from the remainder: 754 gives
     * 1, then 154 gives 2 and 34, so "12:34". From 3600 up the result is an empty string.
     */
    private String formatTime(float second) {
        // whole seconds, so the text reads mm:ss
        int total = (int) second;
        if (total < 60) {
            return "00:" + (total < 10 ? ("0" + total) : total);
        } else if (total < 600) {
            return "0" + (total / 60) + ":" + ((total % 60 < 10) ? ("0" + total % 60) : (total % 60));
        } else if (total < 3600) {
            int sc = total % 600;
            return (total / 600) + "" + (sc / 60) + ":" + ((sc % 60 < 10) ? ("0" + (sc % 60)) : (sc % 60));
        } else {
            return "";
        }
    }

    /**
     * Resets the button hint and clears isRecording even when it is called while idle, as onStop
     * and onDestroy do.
     */
    private void stopRecording() {
        cameraButton.setVisibility(View.GONE);
        recordTipText.setText(getString(R.string.record_start_tip));
        audioRecorder.stopRecording();
        isRecording = false;
    }

    @Override
    public void onRecordComplete(String audioPath, long audioLength) {
        // The path is cleared first, so a rejected or cancelled clip leaves nothing for onResume
        // to replay.
        this.audioPath = "";
        // The length check runs before the cancel check. With a 1-second minimum, an 800 ms clip
        // is rejected as too short even if it was cancelled, and in that case isCancelled stays
        // set until startRecording clears it.
        if (audioLength < minSeconds * 1000) {
            timeText.setText(getString(R.string.video_text_time_default) + " " + formatTime(maxSeconds));
            ToastUtils.showShort(getString(R.string.video_too_short));
            if (isContactMode && getActivity() != null) {
                getActivity().finish();
            }
        } else if (isCancelled) {
            isCancelled = false;
        } else {
            this.audioPath = audioPath;
            // Playback starts only while the fragment is visible, but the send panel opens either
            // way.
            if (isVisible()) {
                VoicePlayerUtil.getInstance().play(new File(audioPath));
            }
            showSendPanel();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.download) {
            // The download button only shows the stored path in a toast.
            ToastUtils.showShort(audioPath);
        } else if (id == R.id.iv_close) {
            // 通讯录服务使用
            if (isContactMode) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                return;
            }
            // Outside contact mode, close means the following: while previewing, it discards the
            // clip; while recording or idle, it cancels.
            if (isPreviewing) {
                resetRecording();
            } else if (isContactMode) {
                // 通讯录服务使用
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                // 取消录音
                audioPath = "";
                isCancelled = true;
                if (progressBar.getHandler() != null) {
                    progressBar.getHandler().removeCallbacksAndMessages(null);
                }
                stopRecording();
                progressBar.setProgress(0);
                cameraButton.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                recordTipText.setText(getString(R.string.record_start_tip));
                if (!isContactMode)
                    EventBus.getDefault().post(new HomePageEvent(0, false));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Loaded before initViews, so the progress total and the labels use the configured limits.
        maxSeconds = ConfigManager.getInstance().getConfig().commonConfig.audioMaxSecond;
        minSeconds = ConfigManager.getInstance().getConfig().commonConfig.audioMinSecond;
        View view = inflater.inflate(R.layout.layout_fragment_audio_record, container, false);
        initViews(view);
        // Registration here is paired with unregistering in onDestroyView.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // The same tidy-up as a cancel: pending progress-bar callbacks are dropped, the recorder
        // is stopped and the button is reset.
        if (progressBar.getHandler() != null) {
            progressBar.getHandler().removeCallbacksAndMessages(null);
        }
        stopRecording();
        progressBar.setProgress(0);
        cameraButton.setVisibility(View.GONE);
        recordTipText.setText(getString(R.string.record_start_tip));
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageSendSuccessEvent event) {
        // Resets only when more than 1000 ms have passed since the previous event, and the time is
        // updated on every event. For example, events at 0, 500 and 1200 ms reset only once,
        // because 1200 − 500 = 700.
        if (System.currentTimeMillis() - lastSendTime > 1000L) {
            resetRecording();
        }
        lastSendTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the kept preview clip when the fragment returns to the foreground.
        if (!TextUtils.isEmpty(audioPath)) {
            if (isVisible()) {
                VoicePlayerUtil.getInstance().play(new File(audioPath));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops recording and playback but keeps audioPath, so onResume can
        // replay the preview.
        stopRecording();
        progressBar.setProgress(0);
        VoicePlayerUtil.getInstance().stop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The close button and time label are pushed below the status bar; the label gets an
            // extra 12 dp.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            params.topMargin = BarUtils.getStatusBarHeight();
            closeButton.setLayoutParams(params);

            ConstraintLayout.LayoutParams timeParams = (ConstraintLayout.LayoutParams) timeText.getLayoutParams();
            timeParams.topMargin = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(12);
            timeText.setLayoutParams(timeParams);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordTransmitEvent(RecordTransmitEvent event) {
        resetRecording();
    }

    @Override
    public void onAmplitudeUpdate(double amplitude, long millSeconds) {
        if (!isVisible()) {
            return;
        }
        // Recording stops once elapsed time reaches the limit plus one second. For example, a
        // 50-second limit stops it at 51000 ms or more.
        if (millSeconds >= (maxSeconds + 1) * 1000) {
            stopRecording();
            progressBar.setProgress(0);
            return;
        }
        voiceImage.setVoice(amplitude);
        progressBar.setProgress(millSeconds);
        // For example, 12700 ms gives 12, shown as "00:12".
        recordedSeconds = (int) (millSeconds / 1000);
        timeText.setText(String.format(getString(R.string.video_text_time_show), formatTime(recordedSeconds)) + " " + formatTime(maxSeconds));
    }
}
