/*
 * Records a voice sample of 5 to 60 seconds for a chat tag passed in the intent, lets the user
 * play it back, and uploads it through the presenter. onUploadSuccess returns the local path,
 * remote URL, tag id, duration and file size as the activity result. A single recordState integer
 * drives the cycle: the record button starts recording, stops it, starts playback or stops
 * playback depending on that state, and updateStateUi redraws the icon, caption and progress ring
 * to match. Recorder callbacks decide whether a take is kept: under 5 seconds resets to NOT_START,
 * otherwise the path is stored and the redo and complete buttons appear. Past 60 seconds recording
 * is stopped automatically, and permissions are requested on the first record tap.
 */
package vchat.account.login.view;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.kevin.core.http.utils.ToastUtil;
import com.kevin.core.utils.LogUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.contract.VoiceRecordContract;
import vchat.account.login.presenter.VoiceRecorPresenter;
import vchat.common.audio.AudioRecorderUtils;
import vchat.common.entity.ChatTag;
import vchat.common.helper.PermissionHelper;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.VoicePlayerUtil;
import vchat.common.widget.CircleProgressView;
import vchat.common.widget.ContactTitleBar;

/**
 * Registered with ARouter so other screens open it by this path, passing the tag in the "chat_tag"
 * extra.
 */
@Route(path = "/account/login/record")
public class VoiceRecordActivity extends ForegroundActivity<VoiceRecorPresenter> implements VoiceRecordContract.View {


    @BindView(R2.id.tv_desc)
    AppCompatTextView tvDesc;
    @BindView(R2.id.tv_content)
    AppCompatTextView tvContent;
    @BindView(R2.id.circleProgressView)
    CircleProgressView circleProgressView;
    @BindView(R2.id.tvSecond)
    AppCompatTextView tvSecond;
    @BindView(R2.id.iv_record)
    AppCompatImageView ivRecord;
    @BindView(R2.id.tv_repeat)
    AppCompatTextView tv_repeat;
    @BindView(R2.id.tv_complete)
    AppCompatTextView tv_complete;
    @BindView(R2.id.tvRecord)
    AppCompatTextView tvRecord;

    @BindView(R2.id.titleBar)
    ContactTitleBar titleBar;

    /**
     * Read once from the intent; supplies the title, description, example lines and the id
     * returned on upload.
     */
    private ChatTag chatTag;
    /**
     * Set only when a take of at least 5 seconds completes, so an empty value means there is
     * nothing to play back.
     */
    private String filePath;
    /**
     * Both flags are set together by one grant callback and are read only through hasPermissions.
     */
    private boolean hasAudioPermission = false;
    private boolean hasStoragePermission = false;
    /**
     * Created on the first startRecording call and reused for every later take.
     */
    private AudioRecorderUtils recorder;
    private int recordState = 0; //0:未开始状态 2:录制结束状态 1:录制中状态 3: 试听中
    /**
     * Drives the playback progress ring; each path that stops or leaves playback cancels it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Position in the tag's example list currently shown in tvContent.
     */
    private int exampleIndex = 0;
    /**
     * Whole seconds from the latest amplitude update, e.g. 7450 ms gives 7; sent back as
     * audio_duration.
     */
    private int duration;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_voice_record;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        chatTag = (ChatTag) getIntent().getSerializableExtra("chat_tag");
        if (chatTag != null) {
            titleBar.getToolbar().setTitleText(chatTag.getName());
            tvDesc.setText(chatTag.getDescription());
            // Guards a null or too-short example list; showing index 0 needs at least one entry.
            if (chatTag.getExample() != null && chatTag.getExample().size() > exampleIndex) {
                tvContent.setText(chatTag.getExample().get(exampleIndex));
            }
        }
    }

    /**
     * The annotation takes R2 ids for ButterKnife, while the body compares against R ids.
     */
    @OnClick({R2.id.iv_record, R2.id.tv_repeat, R2.id.tv_complete, R2.id.refresh})
    public void OnClick(View v) {
        if (v.getId() == R.id.iv_record) {
            onRecordClick();
        } else if (v.getId() == R.id.tv_repeat) {
            // Redo goes straight back to RECORDING, hides redo and complete, and stops any
            // playback and its progress timer.
            recordState = RECORDING;
            updateStateUi(recordState);
            tv_repeat.setVisibility(View.GONE);
            tv_complete.setVisibility(View.GONE);
            recorder.startRecording();
            VoicePlayerUtil.getInstance().stop();
            if (countDownTimer != null) countDownTimer.cancel();
        } else if (v.getId() == R.id.tv_complete) {
            // Playback and its timer stop before the stored path is handed to the presenter;
            // success arrives in onUploadSuccess.
            if (countDownTimer != null) countDownTimer.cancel();
            VoicePlayerUtil.getInstance().stop();
            presenter.uploadVoice(filePath);
            LogUtil.logTag("wenbo", "开始上传--path==" + filePath);
        } else if (v.getId() == R.id.refresh) {
            // Refresh steps to the next example line, wrapping to the first.
            if (chatTag != null && chatTag.getExample() != null) {
                int index = nextExampleIndex();
                if (chatTag.getExample().size() > index) {
                    tvContent.setText(chatTag.getExample().get(index));
                }
            }
        }
    }

    private boolean hasPermissions() {
        return hasAudioPermission && hasStoragePermission;
    }

    /**
     * Wraps after the last entry, e.g. with 3 examples the index goes 0, 1, 2, 0. With an empty
     * list it returns 0, and the caller's size check skips the update.
     */
    private int nextExampleIndex() {
        if (exampleIndex >= chatTag.getExample().size() - 1) {
            exampleIndex = 0;
        } else {
            exampleIndex++;
        }
        return exampleIndex;
    }

    /**
     * Passed to the player as its completion callback; returns the screen to RECORD_FINISH so the
     * take can be replayed.
     */
    private void onPlaybackComplete(MediaPlayer mp) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        recordState = RECORD_FINISH;
        updateStateUi(RECORD_FINISH);
    }

    /**
     * The result string is not used; one request covers both permission groups, so both flags are
     * set and recording starts at once.
     */
    private void onRecordPermissionGranted(String result) {
        hasAudioPermission = true;
        hasStoragePermission = true;
        startRecording();

    }

    private static final int NOT_START = 0; //未开始
    private static final int RECORDING = 1; //录制中
    private static final int RECORD_FINISH = 2; //录制结束
    private static final int AUDITIONING = 3; //试听中

    /**
     * Acts on the current state. Stopping a recording only calls the recorder; the state change to
     * RECORD_FINISH or NOT_START comes later through onRecordComplete.
     */
    private void onRecordClick() {
        if (hasPermissions()) {
            LogUtil.debug("start record voice");
            switch (recordState) {
                case NOT_START:
                    startRecording();
                    break;
                case RECORDING:
                    recorder.stopRecording();
                    break;
                case RECORD_FINISH:
                    // With no kept take there is nothing to play, so the tap is ignored.
                    if (TextUtils.isEmpty(filePath)) return;
                    startPlayback(filePath);
                    break;
                case AUDITIONING:
                    recordState = RECORD_FINISH;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    VoicePlayerUtil.getInstance().stop();
                    updateStateUi(recordState);
                    break;
            }
        } else {//采集麦克风和读取存储的权限
            // A new helper is built for each request; on grant, onRecordPermissionGranted starts
            // recording.
            PermissionHelper helper = new PermissionHelper(this);
            helper.setOnGrantedListener(this::onRecordPermissionGranted);
            helper.request(Manifest.permission_group.MICROPHONE, Manifest.permission_group.STORAGE);
        }
    }

    /**
     * The state and stop icon are set before play is called. The progress timer starts after play
     * and reads its length from the player.
     */
    private void startPlayback(String filePath) {
        recordState = AUDITIONING;
        updateStateUi(AUDITIONING);
        VoicePlayerUtil.getInstance().play(new File(filePath), this::onPlaybackComplete);
        //开始播放进度条
        startPlaybackProgress();
    }

    /**
     * 开始录制
     */
    private void startRecording() {
        // The status listener is attached once, when the recorder is created.
        if (recorder == null) {
            recorder = new AudioRecorderUtils();
            recorder.setOnAudioStatusUpdateListener(audioStatusListener);
        }
        recordState = RECORDING;
        recorder.startRecording();
        updateStateUi(recordState);
    }

    private void startPlaybackProgress() {
        circleProgressView.setVisibility(View.VISIBLE);
        LogUtil.logTag("wenbo", "Duration==>" + VoicePlayerUtil.getInstance().getDuration());
        // The timer runs for the player's duration and ticks every 200 ms, e.g. a 12000 ms clip
        // gives about 60 ticks.
        countDownTimer = new CountDownTimer(VoicePlayerUtil.getInstance().getDuration(), 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.logTag("wenbo", "current==>" + VoicePlayerUtil.getInstance().getCurrentPosition());
                // Progress is the play position over 60000 ms, the recording cap, e.g. 15000 ms
                // played gives 0.25.
                float progress = VoicePlayerUtil.getInstance().getCurrentPosition() / 60000f;
                circleProgressView.setProgress(progress);
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();
    }

    /**
     * Maps a state to the record button icon and caption. AUDITIONING leaves the ring's visibility
     * alone because startPlaybackProgress shows it.
     */
    private void updateStateUi(int voiceRecord) {
        int res;
        String cap;
        switch (voiceRecord) {
            case RECORDING: {
                res = R.mipmap.ic_stop_record;
                cap = getString(R.string.click_to_stop_recording);
                circleProgressView.setVisibility(View.VISIBLE);
            }
            break;
            case RECORD_FINISH: {
                res = R.mipmap.ic_audition;
                cap = getString(R.string.audition);
                circleProgressView.setVisibility(View.GONE);
                circleProgressView.setProgress(0);
            }
            break;
            case AUDITIONING: {
                res = R.mipmap.ic_stop_record;
                cap = getString(R.string.audition);
            }
            break;
            case NOT_START: {
                res = R.mipmap.ic_record_voice;
                cap = getString(R.string.click_record_and_no_less_than_five_second);
                circleProgressView.setVisibility(View.GONE);
                circleProgressView.setProgress(0);
            }
            break;
            default: {
                res = R.mipmap.ic_record_voice;
                cap = "";
            }
            break;
        }
        ivRecord.setImageResource(res);
        tvRecord.setText(cap);

    }

    /**
     * Receives completion and periodic amplitude updates from the recorder, with durations in
     * milliseconds.
     */
    private AudioRecorderUtils.OnAudioStatusUpdateListener audioStatusListener = new AudioRecorderUtils.OnAudioStatusUpdateListener() {
        @Override
        public void onRecordComplete(String filePath, long duration) {
            // Takes under 5000 ms are rejected, e.g. 4200 ms. filePath is left unchanged and the
            // screen returns to NOT_START.
            if (duration < 5000) {
                tvSecond.setText("0s");
                ToastUtil.show(getString(R.string.time_too_short));
                recordState = NOT_START;
                updateStateUi(recordState);
            } else {
                recordState = RECORD_FINISH;
                updateStateUi(recordState);
                tv_repeat.setVisibility(View.VISIBLE);
                tv_complete.setVisibility(View.VISIBLE);
                LogUtil.debug("stop voice");
                LogUtil.debugValue("filePath==", filePath);
                // Qualified because the callback parameter shadows the activity's filePath field.
                VoiceRecordActivity.this.filePath = filePath;
            }
        }

        @Override
        public void onAmplitudeUpdate(double amplitude, long duration) {
            VoiceRecordActivity.this.duration = (int) (duration / 1000);
            // Past 60000 ms the recorder is stopped, e.g. 60200 ms shows "60s" and switches to
            // RECORD_FINISH.
            if (duration > 60000) {
                tvSecond.setText(VoiceRecordActivity.this.duration + "s");
                recorder.stopRecording();
                recordState = RECORD_FINISH;
                updateStateUi(recordState);
            } else {
                tvSecond.setText(VoiceRecordActivity.this.duration + "s");
                recordState = RECORDING;
                // The ring fills over the 60 second cap, e.g. 30000 ms gives 0.5.
                circleProgressView.setProgress(duration / 60000f);
            }

        }
    };

    /**
     * 上传音频文件成功
     *
     * @param localPath      本地音频文件路径
     * @param uploadFilePath 上传的音频文件路径
     */
    @Override
    public void onUploadSuccess(@NotNull String localPath, @NotNull String uploadFilePath) {
        LogUtil.logTag("wenbo", "localpath:+" + localPath + " url:" + uploadFilePath);
        ToastUtil.show(getString(R.string.upload_success));
        // The caller receives the duration in seconds from the last amplitude update and the local
        // file size in bytes.
        Intent intent = new Intent();
        intent.putExtra("local_file_path", localPath);
        intent.putExtra("remote_url", uploadFilePath);
        intent.putExtra("tag_id", chatTag.getId());
        intent.putExtra("audio_duration", duration); //单位秒
        intent.putExtra("audio_size", getFileSize(new File(localPath))); //字节
        setResult(RESULT_OK, intent);
        finish();
    }

    @Nullable
    @Override
    protected VoiceRecorPresenter createPresenter() {
        return new VoiceRecorPresenter();
    }


    /**
     * Returns 0 when the path is missing or is a directory; the length is cast to int.
     */
    public int getFileSize(File file) {
        int size = 0;
        if (file.exists() && file.isFile()) {
            size = (int) file.length();
        }
        return size;
    }

    /**
     * Leaving the screen stops playback, recording and the timer, then shows RECORD_FINISH when a
     * filePath exists, or NOT_START otherwise so recording can begin again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VoicePlayerUtil.getInstance().stop();
        if (recorder != null) {
            recorder.stopRecording();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        recordState = TextUtils.isEmpty(filePath) ? NOT_START : RECORD_FINISH;
        updateStateUi(recordState);
    }
}
