/*
 * Drives a chat conversation screen as an abstract base: subclasses read the intent, style the
 * toolbar, load conversation info and drafts, and decide whether server history is fetched. Setup
 * in initConversation reads the target, builds views and listeners, registers for EventBus and
 * then calls refreshConversation, which rebuilds the adapter and triggers loading. The presenter
 * sends, resends, forwards and pages messages and reports back through appendMessages,
 * onLoadComplete, showEmpty and updateMessage. Main-thread EventBus handlers add, recall and
 * update messages for the current targetId. The messages list, adapter and layoutManager are
 * shared with every presenter call, and lastSentTime is the paging cursor for older messages.
 */
package vchat.faceme.message.view.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.http.utils.ToastUtil;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.audio.AudioRecorderUtils;
import vchat.common.constant.CommonConstants;
import vchat.common.constant.Values;
import vchat.common.event.AddEmojiEvent;
import vchat.common.event.EmojiKeyEvent;
import vchat.common.event.EnterConverationEvent;
import vchat.common.event.GetMessageEvent;
import vchat.common.event.MessageSendSuccessEvent;
import vchat.common.event.RecallMessageEvent;
import vchat.common.event.SendImagesEvent;
import vchat.common.event.SendStickerPngEvent;
import vchat.common.event.TransmitOthersEvent;
import vchat.common.event.UserChangeEvent;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.helper.PermissionHelper;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatMember;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.NotificationUtil;
import vchat.common.util.VoicePlayerUtil;
import vchat.common.voice.manager.RoomManager;
import vchat.common.widget.ListMenu;
import vchat.common.widget.UserNameView;
import vchat.common.widget.customview.LiveFaceVideoView;
import vchat.common.widget.dialog.BaseDialog;
import vchat.common.widget.dialog.DialogBtnListener;
import vchat.common.widget.dialog.TipsDialog;
import vchat.faceme.message.R;
import vchat.faceme.message.presenter.ConversationPresenterImpl;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;
import vchat.faceme.message.utily.GifVideoViewCacheManager;
import vchat.faceme.message.utily.SoftHideKeyBoardUtil;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.view.iv.IContralPanel;
import vchat.faceme.message.widget.ConversationControlPanelView;
import vchat.faceme.message.widget.ConversationToolBar;
import vchat.faceme.message.widget.ConverstionLayoutManager;
import vchat.faceme.message.widget.GiftGuideView;
import vchat.faceme.message.widget.VoiceView;

/**
 * 会话界面
 */
public abstract class ConversationActivity<P extends ConversationPresenterImpl> extends ForegroundActivity
    <ConversationPresenterImpl> implements IContralPanel,
    ConversationAdapter.IMessageHandler, ConversationControlPanelView.IConversationPannel {

    RelativeLayout rootView;
    LinearLayout panelRoot;
    RecyclerView recyclerView;
    ConversationControlPanelView controlPanel;
    SmartRefreshLayout refreshLayout;
    UserNameView userNameView;
    ConversationToolBar toolBar;
    protected AppCompatImageView rightImage2;
    protected GiftGuideView giftGuideView;
    VoiceView voiceView;

    /**
     * Decides which read-marking branch updateConversationStatus takes and is passed to every
     * presenter send and load call.
     */
    int conversationType = Values.CONVERSATION_PRIVATE;
    /**
     * Starts as an empty string so the equals checks in the event handlers can run before the
     * intent is read; every notification, draft and event filter keys on it.
     */
    String targetId = "";
    protected ConversationAdapter adapter;
    protected LinearLayoutManager layoutManager;
    /**
     * The same list object is handed to the adapter when it is first created and to every
     * presenter call; initAdapter clears it in place rather than replacing it.
     */
    protected List<DisplayMessage> messages = new ArrayList<>();

    /**
     * Paging cursor for pull-down loading: appendMessages and onLoadComplete move it to the sent
     * time of the message at the top of the list, and onLoadMore fetches older messages from
     * there.
     */
    protected long lastSentTime = 0;
    /**
     * Set before each full refresh so that only the first page delivered to appendMessages scrolls
     * to the bottom and calls scrollAfterLoad.
     */
    protected boolean firstLoad = true;

    private AudioRecorderUtils audioRecorder;
    private boolean recordAudioGranted = false;
    private boolean storageGranted = false;
    protected boolean loading = false;
    protected boolean canLoadMore = true;
    protected boolean sendingEnabled = false;
    /**
     * While true, appendMessages replaces the adapter data instead of prepending to it;
     * loadInitialMessages sets it and onLoadMore clears it.
     */
    protected boolean refreshing = false;
    /**
     * Set while a permission request triggered by a press is pending, so onTooShort shows no toast
     * for that press; onTooShort, onFinish and onCancel all clear it.
     */
    private boolean waitingForPermission = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity_conversation);
        BarUtils.setStatusBarColor(this, 0);
        BarUtils.setStatusBarLightMode(this, true);
        // Runs after setContentView because initConversation looks up views by id.
        initConversation();
    }

    protected void onExtraInit() {

    }

    public void initConversation() {

        // 从 Intent 的参数中获取 targetId
        readIntentExtras(getIntent());
        if (!TextUtils.isEmpty(targetId)) {
            // 清除状态栏中，对应此次会话的 Notification
            NotificationUtil.getInstance().cancelNotification(targetId);
        }

        // initViews has to come before initTitleBar and initListeners, since those use toolBar,
        // controlPanel and the other views it finds.
        initViews();
        initTitleBar();
        initListeners();
        // 初始化 ConversationControlPanelView
        controlPanel.setContralPanelListener(this);

        if (!"vivo Y51A".equals(Build.MODEL)) {
            SoftHideKeyBoardUtil.assist(ConversationActivity.this, panelRoot);
        }
        // Registration happens before refreshConversation, so events posted while the first page
        // loads are already delivered to this screen.
        EventBus.getDefault().register(this);
        initVoiceRecord();
        firstLoad = true;
        refreshConversation();
    }


    private ConversationToolBar findToolBar() {
        return findViewById(R.id.conversation_toolbar);
    }

    /**
     * 初始化主要 View
     */
    protected void initViews() {
        toolBar = findToolBar();
        controlPanel = findViewById(R.id.control_panel);
        voiceView = findViewById(R.id.bt_voice);
        sayHelloText = findViewById(R.id.tv_say_hello);
        sayHelloLayout = findViewById(R.id.cl_say_hello);

        ConstraintLayout freeMessageLayout = findViewById(R.id.free_message_layout);


        giftGuideView = findViewById(R.id.gift_guide_view);


        liveFaceView = findViewById(R.id.live_view);
        refreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);

        LinearLayout contentLayout = findViewById(R.id.content_layout);

        // 设置关闭消息的动画
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        rootView = findViewById(R.id.conversation_rootview);
        // Pads the root by the status bar height so the content starts below the status bar.
        rootView.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);

        panelRoot = findViewById(R.id.panel_root);
        controlPanel.setActivity(this);
        controlPanel.setConversationPannelListener(this);
        toolBar.setOnLeftClickListener(this::onTitleLeftClick);
    }


    private boolean hasAudioPermission() {
        // Both flags are refreshed in onResume and set together by the permission grant callback
        // in the press handler.
        return recordAudioGranted && storageGranted;
    }

    private void initVoiceRecord() {
        // Minimum and maximum recording lengths come from the remote common config.
        voiceView.setMinRecordTime(ConfigManager.getInstance().getConfig().commonConfig.audioMinSecond);
        voiceView.setMaxRecordTime(ConfigManager.getInstance().getConfig().commonConfig.audioMaxSecond);
        voiceView.setup(this, rootView, SizeUtils.dp2px(60),
            controlPanel);
        // Every path that ends a recording re-enables the voice engine and resets the list padding
        // set in onStart, so those two steps must stay paired with it.
        voiceView.setRecordListener(new VoiceView.RecordListener() {
               @Override
               public void onTooShort() {
                   RoomManager.getInstance().enableVoiceEngine();
                   recyclerView.setPadding(0, 0, 0, 0);
                   LogUtil.print("voice too short");
                   if (!waitingForPermission)
                       ToastUtil.show(ConversationActivity.this, getString(R.string.common_time_to_short));
                   if (audioRecorder != null)
                       audioRecorder.discardRecording();
                   waitingForPermission = false;
               }

               @Override
               public void onFinish() {
                   RoomManager.getInstance().enableVoiceEngine();
                   recyclerView.setPadding(0, 0, 0, 0);
                   waitingForPermission = false;
                   LogUtil.print("finish record voice");
                   if (audioRecorder != null)
                       voiceView.postDelayed(ConversationActivity.this::stopRecordingAndSend, 500);

               }

               @Override
               public void onStart() {
                   if (hasAudioPermission()) {
                       LogUtil.print("start record voice");
                       RoomManager.getInstance().disableVoiceEngine();
                       // Leaves 30dp below the list while recording and scrolls to the end so the
                       // latest message stays in view.
                       recyclerView.setPadding(0, 0, 0, DensityUtil.dip2px(ConversationActivity.this, 30));
                       layoutManager.scrollToPosition(messages.size());
                       VoicePlayerUtil.getInstance().stop();
                       // The recorder is created lazily on the first granted press and reused
                       // afterwards; voiceListener is attached only once.
                       if (audioRecorder == null) {
                           audioRecorder = new AudioRecorderUtils();
                           audioRecorder.setOnAudioStatusUpdateListener(voiceListener);
                       }
                       audioRecorder.startRecording();
                   } else {
                       // Without both grants no recording starts: the request is made and the
                       // voice view is reset, and the user has to press again after granting.
                       waitingForPermission = true;
                       PermissionHelper audioHelper =
                           new PermissionHelper(ConversationActivity.this);
                       audioHelper.setOnGrantedListener(permission -> {
                           // The grant callback sets both flags at once even though two permission
                           // groups are requested; onResume later rechecks each permission on its
                           // own.
                           recordAudioGranted = true;
                           storageGranted = true;
                       });
                       audioHelper.request(Manifest.permission_group.MICROPHONE, Manifest.permission_group.STORAGE);
                       voiceView.resetRecord();
                   }
               }

               @Override
               public void onCancel() {
                   RoomManager.getInstance().enableVoiceEngine();
                   recyclerView.setPadding(0, 0, 0, 0);
                   waitingForPermission = false;
                   LogUtil.print("cancel record voice");
                   if (audioRecorder != null)
                       audioRecorder.discardRecording();
               }

               @Override
               public void onPress() {
                   // Recording needs the microphone a joined voice room holds, so only then is
                   // the screen asked to react to the press.
                   if (RoomManager.getInstance().isJoined())
                       onRecordPressed();
               }
           }
        );
    }


    protected void initTitleBar() {
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.common_color_primary));
        userNameView = toolBar.getLeftTitle();
        toolBar.getLeftTitle().setTextColor(0xFF212121);
        rightImage2 = toolBar.getRightImage2();
        // The count of 2 matches the two right-side images set up here, rightImage2 and
        // rightImage3.
        initToolBarStyle(2);
        initRightImages();

        // The report entry only shows an acknowledgement dialog; nothing else is sent from this
        // handler.
        toolBar.setRightImage3(R.mipmap.icon_report);
        toolBar.getRightImage3().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListMenu.Builder builder = ListMenu.builder();
                ListMenu.Item item = new ListMenu.Item("Report", 0xFF222222, new ListMenu.OnClickListener() {
                    @Override
                    public void onClick(ListMenu listMenu) {
                        listMenu.dismiss();

                        TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
                        builder.setContent(null);
                        builder.setContent("Received your report. We will check and deal with it " +
                            "immediately");
                        builder.setConfirmText("ok");
                        builder.setCancelable(false);
                        builder.setConfirmListener(new DialogBtnListener() {
                            @Override
                            public boolean onClick(@NonNull BaseDialog baseDialog, View view) {
                                return false;
                            }
                        });
                        builder.build(ConversationActivity.this).show();

                    }
                });
                builder.addItem(item);
                // Drops the menu 8dp below the report icon.
                builder.build(ConversationActivity.this)
                    .showAsDropDown(toolBar.getRightImage3(), 0, DensityUtil.dip2px(ConversationActivity.this, 8), toolBar.getRightImage3().getBottom());
            }
        });


    }


    /**
     * Called once, after the first page has been appended and scrolled to the bottom.
     */
    abstract void scrollAfterLoad();

    /**
     * 隐藏 say hello 提示
     */
    protected void hideSayHello() {
        sayHelloText.setVisibility(View.GONE);
        sayHelloLayout.setVisibility(View.GONE);
    }


    /**
     * 初始化 adapter,设置消息下拉监听等
     */
    private void initAdapter() {
        // The layout manager and adapter are created once and reused when a new intent refreshes
        // the screen; on reuse only the target is switched.
        if (layoutManager == null) {
            layoutManager = new ConverstionLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

        // Clearing in place keeps the list shared with the adapter and the presenter instead of
        // creating a new one.
        if (messages != null)
            messages.clear();

        if (adapter == null) {
            adapter = new ConversationAdapter(messages, getConversationId(), conversationType,
                this);
            adapter.bindToRecyclerView(recyclerView);
        } else {
            adapter.setTarget(getConversationId(), conversationType);
        }

        adapter.setKeyword(targetId);
        adapter.notifyDataSetChanged();

        // Only the pull-down header loads more; older messages are requested through onRefresh,
        // which maps to onLoadMore.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this::onLoadMore);
    }


    /**
     * 下拉加载消息的监听
     *
     * @param refreshLayout
     */
    private void onLoadMore(RefreshLayout refreshLayout) {
        // Clearing the flag makes the next appendMessages prepend the older page instead of wiping
        // the current list.
        refreshing = false;

        ((ConversationPresenterImpl) presenter).fetchConversationHistory(lastSentTime, conversationType,
            targetId, 10, shouldLoadHistory());
    }

    /**
     * Passed as the last argument to both loadHistoryPage and fetchConversationHistory.
     */
    abstract boolean shouldLoadHistory();

    /**
     * 处理 toolBar 左边图标或 title 文字的点击事件
     *
     * @param view
     */
    private void onTitleLeftClick(View view) {
        exitConversation();
    }

    /**
     * Called for each incoming message of this conversation before it is added to the list.
     */
    abstract void onMessageRead(DisplayMessage chatMessage);

    abstract void loadDraft();

    abstract void clearEmptyState();

    abstract void readIntentExtras(Intent intent);

    abstract void initToolBarStyle(int rightImageCount);

    abstract void initRightImages();

    abstract void initListeners();

    abstract void loadConversationInfo();

    /**
     * Handed to the adapter and to every presenter send, resend and forward call alongside
     * targetId.
     */
    abstract Object getConversationId();

    /**
     * Invoked from the record button's press callback only while a voice room is joined.
     */
    abstract void onRecordPressed();

    /**
     * Moves the paging cursor to the sent time of the first adapter item, the one shown at the
     * top; with no data the cursor is left as it was.
     */
    public void onLoadComplete() {
        if (adapter.getData() != null && adapter.getData().size() > 0) {
            lastSentTime = adapter.getData().get(0).getSentTime();
        }
    }

    @Override
    public void onGroupMemberSelected(GroupChatMember groupMemberInfos) {

    }

    @Override
    public boolean isFollowing(String content) {
        // Sending the text is the only thing done here; the returned flag comes straight from the
        // presenter.
        return sendTextMessage(content);
    }


    @Override
    public void refreshData() {
        // Scrolls to messages.size(), just past the last index, which brings the list to its
        // bottom; skipped until initAdapter has created the layout manager.
        if (layoutManager != null)
            layoutManager.scrollToPosition(messages.size());
    }

    /**
     * 添加表情
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addEmoji(AddEmojiEvent event) {
        controlPanel.appendText(event.getEmoji().toString());
    }

    /**
     * 删除表情
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EmojiKeyEvent(EmojiKeyEvent event) {
        controlPanel.sendBackspace(event.getKeyEvent());
    }


    public void exitConversation() {
        LogUtil.info("mira", "left_finish");
        // finish() only schedules the close, so the control panel is still available to save the
        // draft right after it.
        finish();

        if (!TextUtils.isEmpty(targetId)) {
            controlPanel.saveDraft(targetId);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume so grants changed outside the app, such as in system settings,
        // are picked up before the next press.
        storageGranted = PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        recordAudioGranted = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (!TextUtils.isEmpty(targetId)) {
            // Marks this target as the open conversation in the provider; onStop sets it back to
            // null.
            ConversationProvider.getInstance().setCurrentTargetId(targetId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent can switch the target, so extras are reread and the whole conversation is
        // rebuilt as in initConversation.
        readIntentExtras(intent);
        firstLoad = true;
        refreshConversation();
    }

    public void refreshConversation() {
        initAdapter();
        // Drafts are kept in a shared map keyed by targetId; without one, the title view's cursor
        // is hidden.
        String draft = CommonConstants.draftMsgMap.get(targetId);
        if (!TextUtils.isEmpty(draft)) {
            controlPanel.setDraftContent(draft);
        } else {
            userNameView.setCursorVisible(false);
        }
        // 加载显示消息时用
        lastSentTime = new Date(2100, 12, 12).getTime();

        loadConversationInfo();
        loadDraft();
    }

    protected void postEnterConversation() {
        if (!TextUtils.isEmpty(targetId)) {
            EnterConverationEvent enterConverationEvent = new EnterConverationEvent();
            enterConverationEvent.setTargetId(targetId);
            EventBus.getDefault().post(enterConverationEvent);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!TextUtils.isEmpty(targetId)) {
            controlPanel.saveDraft(targetId);
        }
    }

    @Override
    public void onMessageSelected(DisplayMessage message) {
        ((ConversationPresenterImpl) presenter).resendMessage(conversationType, targetId,
            getConversationId(), message, adapter, layoutManager, messages);
    }


    /**
     * 发送文本消息
     *
     * @param text
     * @return
     */
    public boolean sendTextMessage(String text) {
        // Any outgoing message hides the say-hello hint; sendMediasMessage and the voice path do
        // the same.
        hideSayHello();
        return ((ConversationPresenterImpl) presenter).sendTextMessage(conversationType, targetId,
            getConversationId(), text, adapter, layoutManager, messages);
    }


    /**
     * 结束录音
     */
    private void stopRecordingAndSend() {
        // Assumes a recorder exists; onFinish only schedules this when audioRecorder is not null.
        audioRecorder.stopRecording();
    }


    /**
     * 发送语音消息
     */
    private AudioRecorderUtils.OnAudioStatusUpdateListener voiceListener =
        new AudioRecorderUtils.OnAudioStatusUpdateListener() {
            /**
             * 录音中...
             *
             * @param db 当前声音分贝
             * @param time 录音时间
             */
            @Override
            public void onAmplitudeUpdate(double db, long time) {
            }

            /**
             * 录音结束，
             *
             * @param filePath 保存路径
             * @param time 录音时间
             */
            @Override
            public void onRecordComplete(final String filePath, final long time) {
                LogUtil.print("stop voice");
                ((ConversationPresenterImpl) presenter).sendGiftMessage(conversationType, targetId, getConversationId(),
                    filePath, time, adapter, layoutManager, messages);
                hideSayHello();
            }
        };

    /**
     * 更新消息上传进度
     *
     * @param message
     * @param p
     */
    public void updateMessage(DisplayMessage message, int p) {
        // Progress updates that arrive before any message is loaded are dropped.
        if (messages == null || messages.size() == 0) {
            return;
        }
        int messageId = message.getMessageId();
        LogUtil.debug("dana_conversation", "update progress");
        // Scans from the end of the list and stops at the first id match; only image and video
        // content gets the new progress value and a single-item refresh.
        for (int i = messages.size() - 1; i >= 0; i--) {
            DisplayMessage message1 = messages.get(i);
            if (messageId == message1.getMessageId()) {
                if (message1.getContent() instanceof ImImageBean) {
                    ImImageBean imImageBean = (ImImageBean) message1.getContent();
                    imImageBean.progressInt = p;
                    adapter.notifyItemChanged(i);
                } else if (message1.getContent() instanceof ImVideoBean) {
                    ImVideoBean imVideoBean = (ImVideoBean) message1.getContent();
                    imVideoBean.progressInt = p;
                    adapter.notifyItemChanged(i);
                }
                return;
            }
        }
    }

    /**
     * 收到新消息
     *
     * @param message
     */
    public void showNewMessage(DisplayMessage message) {
        addMessage2(message);
    }

    @Override
    public void dismissPanel() {
    }

    @Override
    public void showPanel() {

    }

    @Override
    protected int getStatusBarColor() {
        StatusBarUtil.setStatusBarStyle(this);
        return R.color.common_color_primary;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The down position is saved so isClickOnView can tell a tap from a scroll when the finger
        // lifts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 获取触碰点坐标
            downX = event.getX();
            downY = event.getY();
            if (adapter != null)
                adapter.setFinished(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap on the message area closes the keyboard and the bottom panels unless the
            // adapter has flagged the touch as finished; the flag is reset on every down and up.
            if (isClickOnView(refreshLayout, event)) {
                if (!adapter.isFinished()) {
                    KeyboardUtils.hideSoftInput(this);
                    controlPanel.stopTextAction();
                    controlPanel.hideBottomContainer();
                    onPanelClose();
                }
            }
            adapter.setFinished(false);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 是否点击的是 View
     *
     * @param view
     * @param event
     * @return
     */
    private boolean isClickOnView(View view, MotionEvent event) {
        if (view == null) return false;
        int[] l = {0, 0};
        view.getLocationInWindow(l);
        int left = l[0];
        int top = l[1];
        int bottom = top + view.getHeight();
        int right = left + view.getWidth();
        // Counts as a tap only when the up point is strictly inside the view's window bounds and
        // moved under 5 px on each axis; for example, down at (100, 200) and up at (103, 202)
        // gives offsets of 3 and 2, so it is a tap.
        return event.getX() > left && event.getX() < right
            && event.getY() > top && event.getY() < bottom
            && (Math.abs(downX - event.getX()) < 5)
            && (Math.abs(downY - event.getY()) < 5);
    }

    /**
     * Written on ACTION_DOWN in dispatchTouchEvent and read on ACTION_UP in isClickOnView.
     */
    float downX;
    float downY;


    @Override
    protected void onDestroy() {
        // Restores the voice engine in case the screen closes while a recording has it disabled.
        RoomManager.getInstance().enableVoiceEngine();
        if (presenter != null)
            ((ConversationPresenterImpl) presenter).detachView();

        if (voiceView != null && voiceView.getHandler() != null)
            voiceView.getHandler().removeCallbacksAndMessages(null);
        GifVideoViewCacheManager.release();

        // Marking read goes through the presenter, so it happens before EventBus is unregistered
        // and super.onDestroy runs.
        updateConversationStatus();
        EventBus.getDefault().unregister(this);

        ConversationProvider.getInstance().setConversationClosed(true);
        super.onDestroy();
    }


    private void updateConversationStatus() {

        // Only private, system and group conversations are marked read; any other type is left as
        // is.
        if (conversationType == Values.CONVERSATION_PRIVATE) {
            ((ConversationPresenterImpl) presenter).markConversationRead(DisplayConversation.DisplayConversationType.PRIVATE, targetId);
        } else if (conversationType == Values.CONVERSATION_SYSTEM) {
            ((ConversationPresenterImpl) presenter).markConversationRead(DisplayConversation.DisplayConversationType.SYSTEM, targetId);
        } else if (conversationType == Values.CONVERSATION_TYPE_GROUP) {
            ((ConversationPresenterImpl) presenter).markConversationRead(DisplayConversation.DisplayConversationType.GROUP, targetId);
        }
    }

    @Override
    protected void onStop() {
        // 设置当前会话为 null
        ConversationProvider.getInstance().setCurrentTargetId(null);
        super.onStop();
        VoicePlayerUtil.getInstance().stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMessageEvent(GetMessageEvent action) {
        Log.d("dana_conversation", "GetMessageEvent => message:" + action.message.getObjectName());
        // Events for other targets are ignored, and so are messages without a positive id.
        if (targetId.equals(action.getTargetId())) {
            if (action.getMessageId() <= 0) {
                return;
            }
            onMessageRead(action.message);
            showNewMessage(action.message);
            ((ConversationPresenterImpl) presenter).handleReceivedEffect(conversationType, true,
                action.message);
            ((ConversationPresenterImpl) presenter).clearConversation(conversationType, targetId);
        }
    }

    /**
     * 转发消息
     *
     * @param messageListEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendImagesMessage(final TransmitOthersEvent messageListEvent) {
        ((ConversationPresenterImpl) presenter).forwardMessages(getConversationId(), messageListEvent.getMessages(),
            adapter, layoutManager, messages);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendMediasMessage(SendImagesEvent action) {
        ((ConversationPresenterImpl) presenter).sendMediaList(conversationType, targetId, getConversationId(),
            action.getMedias(), adapter, layoutManager, messages);
        hideSayHello();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendStickypngMessage(SendStickerPngEvent action) {
        hideSayHello();
        action.getSticker();
        throw null;
    }


    protected void loadInitialMessages() {
        // Replaces the list with the first page: refreshing makes appendMessages clear the old
        // data, and the cursor starts at 0.
        refreshing = true;
        lastSentTime = 0;
        ((ConversationPresenterImpl) presenter).loadHistoryPage(0, conversationType, targetId,
            shouldLoadHistory());

        LogUtil.info("dana_conversation", "start get message list");
    }


    public void notifyMessageRemoved(int deletedPosition) {
        adapter.notifyItemChanged(deletedPosition);
    }

    P getPresenter2() {
        // Unchecked cast of the presenter to the subclass's presenter type.
        return (P) this.presenter;
    }

    /**
     * 添加一条消息并滚动到底部
     *
     * @param message displayMessage
     */
    public void addMessage2(DisplayMessage message) {
        Log.d("dana_conversation", "getReceivedMessageSuccess");

        if (message != null) {
            // Providers are released before the data changes; the full refresh at the end rebinds
            // every visible row.
            adapter.releaseProviders();
            adapter.addData(message);
            // Scrolls to the new size, one past the last index, so the bottom of the list is
            // shown.
            layoutManager.scrollToPosition(adapter.getData().size());
            adapter.notifyDataSetChanged();
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addEmoji(EnterConverationEvent event) {
        // This local shadows the field; the comparison is with this.targetId, and an empty id on
        // either side never closes the screen.
        String targetId = event.getTargetId();
        if (!TextUtils.isEmpty(targetId) && !TextUtils.isEmpty(this.targetId)) {
            if (!targetId.equals(this.targetId)) {
                finish();
            }
        }
    }

    /**
     * 消息撤回
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRecallMessage(RecallMessageEvent event) {
        Log.d("dana_conversation", "chehui activity");
        if (event.message == null) return;
        // Only recalls for this target are handled; a recalled message outside the loaded pages is
        // not added, yet the list is still fully refreshed.
        if (event.message.getTargetId().equals(targetId)) {
            adapter.releaseProviders();
            int currentPosition = -1;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMessageId() == event.message.getMessageId()) {
                    currentPosition = i;
                    break;
                }
            }
            // 撤回的消息可能不在当前已加载的列表中
            if (currentPosition >= 0) {
                messages.set(currentPosition, event.message);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getVideoImageMessage(MessageSendSuccessEvent event) {
        // Three cases: still sending updates the existing entry, sent and finished appends it when
        // it belongs here and has a positive id, and a failure goes to onSendFailed.
        if (event.success) {
            if (!event.finished) {
                //发送中
                ((ConversationPresenterImpl) presenter).updateMessageInList(event.message, adapter, layoutManager, messages);
            } else {
                //发送完毕
                DisplayMessage message = event.message;
                if (!targetId.equals(message.getTargetId())) return;
                if (message.getMessageId() > 0) {
                    addMessage2(message);
                }
            }
        } else {
            //发送失败
            ((ConversationPresenterImpl) presenter).onSendFailed(event.message, event.result, adapter, layoutManager, messages);
        }

    }

    /**
     * 用户信息变化后的处理，子类具体实现
     *
     * @param d
     */
    abstract void onUserInfoUpdated(Set<Long> d);

    public void appendMessages(List<DisplayMessage> messageList) {
        LogUtil.info("dana_conversation", "get contactinfo success => message count:" + messageList.size());

        if (refreshLayout != null)
            refreshLayout.closeHeaderOrFooter();

        // When refreshing, the old data is dropped so this page replaces it.
        if (refreshing) {
            adapter.getData().clear();
        }

        // An empty page during pull-down paging means no older history, so pull-to-refresh is
        // turned off.
        if ((messageList == null || messageList.size() == 0) && !refreshing) {
            if (refreshLayout != null)
                refreshLayout.setEnableRefresh(false);
        }

        // Each message is inserted at index 0, so the last element of messageList ends up at the
        // top and the cursor ends on its sent time.
        for (DisplayMessage message : messageList) {
            lastSentTime = message.getSentTime();
            adapter.addData(0, message);
        }
        clearEmptyState();

        adapter.notifyDataSetChanged();

        // Only the first page after a refresh scrolls to the bottom; later pages keep the scroll
        // position the user pulled from.
        if (firstLoad) {
            layoutManager.scrollToPosition(messages.size());
            firstLoad = false;
            scrollAfterLoad();
        }
    }


    public void showEmpty() {
        // Closes a running refresh animation when nothing came back.
        if (refreshLayout != null)
            refreshLayout.closeHeaderOrFooter();
    }


    /**
     * 其他用户信息变化
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void otherUserInfoChanged(UserChangeEvent event) {
        ((ConversationPresenterImpl) presenter).refreshUserInfo(event.getUserIds(), adapter, messages);
        onUserInfoUpdated(event.getUserIds());
    }

    /**
     * 当前用户信息变化
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userInfoChanged(UserInfoChangeEvent event) {
        Set<Long> info = new HashSet<>();
        // The current user's id is wrapped in a set so the same refresh path used for other users
        // can be reused.
        info.add(UserManager.getInstance().getUser().userId);

        ((ConversationPresenterImpl) presenter).refreshUserInfo(info, adapter, messages);
        onUserInfoUpdated(info);
    }


    @Override
    public void onCardInfoClick(ImCardInfoBean imCardInfoBean) {
        ((ConversationPresenterImpl) presenter).onCardInfoReceived(imCardInfoBean);
    }


    /**
     * 动画 view
     */
    protected LiveFaceVideoView liveFaceView;

    /**
     * 聊天界面展示 say hello ui
     */
    protected AppCompatTextView sayHelloText;
    /**
     * Hidden together with sayHelloText in hideSayHello.
     */
    protected ConstraintLayout sayHelloLayout;

}
