/*
 * Drives the voice chat room screen: it draws the room's seats, message list, online count and
 * background from the shared RoomManager singleton. It sends user actions to a
 * RoomContract.Presenter plus two extension presenters, one for SVGA effects and one for the
 * heart-draw wheel game. EventBus events arrive on the main thread and refresh seats, messages,
 * gifts, games and dialogs. Gift effects play in an SVGA player that is added to the window
 * manager as an overlay and removed when its queue empties. The adventure game moves from a
 * countdown view to an answer view inside mGameContainer. onCreate wires managers, listeners and
 * EventBus in a fixed order, and onDestroy unregisters them and resets the room manager state.
 */
package vchat.faceme.message.room;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.ServerTimeManager;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.StatusBarUtil;
import com.opensource.svgaplayer.SVGAVideoEntity;

import io.rong.imlib.model.MessageContent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import vchat.common.agora.VoiceEngineListener;
import vchat.common.agora.VoiceTimeManager;
import vchat.common.analytics.Analytics;
import vchat.common.constant.Values;
import vchat.common.entity.ComboGift;
import vchat.common.entity.GiftInfo;
import vchat.common.entity.RoomGift;
import vchat.common.entity.RoomUser;
import vchat.common.entity.VoiceRoomBannerInfo;
import vchat.common.entity.WebLink;
import vchat.common.entity.WheelGame;
import vchat.common.event.AddEmojiEvent;
import vchat.common.event.ApplyWheelGameEvent;
import vchat.common.event.CloseAdventureEvent;
import vchat.common.event.EmojiKeyEvent;
import vchat.common.event.GameGiftEvent;
import vchat.common.event.GiftPackagePaySuccessEvent;
import vchat.common.event.NeedRechargeEvent;
import vchat.common.event.NotifyMessageEvent;
import vchat.common.event.RoomInfoChangeEvent;
import vchat.common.event.RoomJoinedVipUserEvent;
import vchat.common.event.RoomMessageEvent;
import vchat.common.event.RoomOperationEvent;
import vchat.common.event.RoomSeatSpeakerEvent;
import vchat.common.event.RoomSeatUpdateEvent;
import vchat.common.event.RoomSendGiftEvent;
import vchat.common.event.ShowGiftPackEvent;
import vchat.common.event.StartAdventureEvent;
import vchat.common.event.WheelGameActionEvent;
import vchat.common.event.WheelGameEvent;
import vchat.common.greendao.im.room.ImFingerGuessingGameBean;
import vchat.common.greendao.im.room.ImRoomGiftBean;
import vchat.common.greendao.im.room.ImRoomNtfBean;
import vchat.common.greendao.im.room.ImRoomTextBean;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.helper.PermissionHelper;
import vchat.common.im.bean.RoomMessage;
import vchat.common.im.bean.RoomOperation;
import vchat.common.itemdecoration.SimplePaddingDecoration;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.player.SvgaPlayPresenter;
import vchat.common.player.SvgaPlayerContract;
import vchat.common.player.SvgaQueuePlayer;
import vchat.common.util.TimeUtil;
import vchat.common.voice.Adventure;
import vchat.common.voice.DataKt;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.SeatInfo;
import vchat.common.voice.manager.GameManager;
import vchat.common.voice.manager.RoomActionEnum;
import vchat.common.voice.manager.RoomGiftSendManager;
import vchat.common.voice.manager.RoomManager;
import vchat.common.voice.manager.WheelGameManager;
import vchat.common.voice.remind.VoiceRemindDialog;
import vchat.common.widget.CommonToast;
import vchat.common.widget.dialog.DialogBtnListener;
import vchat.common.widget.dialog.EditDialog;
import vchat.common.widget.dialog.RoomPayListDialog;
import vchat.common.widget.dialog.TipsDialog;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.room.adapter.CoinListAdapter;
import vchat.faceme.message.room.adapter.RoomAdapter;
import vchat.faceme.message.room.game.adventure.AdventureGameAnswerView;
import vchat.faceme.message.room.game.adventure.AdventureGameCountView;
import vchat.faceme.message.room.game.adventure.AdventureGameDialog;
import vchat.faceme.message.room.game.heart.HeartDrawPresenter;
import vchat.faceme.message.widget.room.GiftAnimationView;
import vchat.faceme.message.widget.room.GiftBoxDialog;
import vchat.faceme.message.widget.room.RoomControlPanel;
import vchat.faceme.message.widget.room.RoomGameCenterView;
import vchat.faceme.message.widget.room.RoomMessageView;
import vchat.faceme.message.widget.room.RoomNoticeWindow;
import vchat.faceme.message.widget.room.SeatPanelView;

/**
 * The page opens through ARouter by the route path. It implements the panel, seat, contract,
 * voice-time, voice-engine and SVGA view interfaces, so each widget or manager calls back into
 * this one object. Room state lives in RoomManager and outlives the page, so most methods fetch
 * RoomManager.getInstance().getRoomInfo() again instead of keeping a copy; that value can be null.
 */
@Route(path = "/message/voiceroom")
public class VoiceRoomActivity extends ForegroundActivity<RoomContract.Presenter>
        implements RoomControlPanel.IRoomPannel, SeatPanelView.ISeatPanel,
        RoomContract.ContractView, VoiceTimeManager.VoiceTimeListener, VoiceEngineListener, SvgaPlayerContract.View {

    /**
     * ButterKnife fills every BindView field in onCreate, after setContentView. None of them may
     * be touched before that call.
     */
    @BindView(R2.id.message_list)
    RecyclerView messageView;
    @BindView(R2.id.bottom_panel)
    RoomControlPanel bottomPanel;
    @BindView(R2.id.online_numbers)
    TextView onlineNumbers;
    @BindView(R2.id.seat_panel)
    SeatPanelView seatPanel;
    @BindView(R2.id.mBg_room)
    ScrollView mBg;
    @BindView(R2.id.tv_roomname)
    TextView tvRoomname;
    @BindView(R2.id.iv_quit)
    AppCompatImageView ivQuit;

    @BindView(R2.id.iv_notice)
    AppCompatImageView ivNotice;
    @BindView(R2.id.gift_animation_view)
    GiftAnimationView mGiftAnimationView;
    @BindView(R2.id.mGameContainer)
    FrameLayout mGameContainer;
    @BindView(R2.id.iv_back)
    AppCompatImageView ivBack;
    @BindView(R2.id.room_bg)
    FaceImageView roomBg;
    @BindView(R2.id.room_game_center)
    RoomGameCenterView roomGameCenter;
    /**
     * Built in onCreate over the list returned by RoomManager.getMessageList(). onMessageChanged
     * and notifyAdapterChanged tell it about changes; nothing here adds rows itself.
     */
    RoomAdapter roomAdapter;
    /**
     * Vertical manager created in initMessageLayout. onBottomPanelShown uses it to scroll to the
     * newest message, so initMessageLayout must run before the first scroll.
     */
    LinearLayoutManager layoutManager;

    /**
     * Not part of the layout. onCreate creates it, showVideo adds it to the window manager as a
     * full-screen overlay, and removeSvgaView takes it out once its queue has played everything.
     */
    SvgaQueuePlayer svgaPlayer;
    @BindView(R2.id.room_notification_view)
    RoomMessageView roomNotificationView;
    @BindView(R2.id.coin_list)
    RecyclerView recyclerView;
    /**
     * Stays null until initCoinList runs, and stays null for good when the room info was null at
     * that time.
     */
    private CoinListAdapter coinListAdapter;

    /**
     * Position of the latest ACTION_DOWN, saved in dispatchTouchEvent. isTapInside compares the
     * matching ACTION_UP with it to tell a tap from a drag.
     */
    float downX;
    float downY;
    /**
     * Set in showAdventureAnswer and cleared by hideAdventureGame, the countdown finish and a
     * finished answer timer. refreshAdventureTimer restarts the timer only while this is non-null.
     */
    AdventureGameAnswerView answerView;
    @BindView(R2.id.room_toolbar)
    View roomToolbar;

    /**
     * Only type 2 messages are handled here, and their content is cast to ImRoomGiftBean, so
     * another content class in a type 2 message would throw ClassCastException. Every path returns
     * false, and roomMessageEvent ignores the result.
     */
    private boolean handleGiftMessage(RoomMessage message) {
        if (message == null || message.getType() != 2) return false;

        ImRoomGiftBean giftBean = (ImRoomGiftBean) message.getMessageContent();
        RoomGift roomGift = giftBean.getGift_info();
        if (roomGift == null) return false;

        // A full-screen effect is queued only when the gift is flagged with isEffect 1 and has a
        // non-empty effect URL. Other gifts get only the in-page gift animation below.
        if (roomGift.getIsEffect() == 1 && !TextUtils.isEmpty(roomGift.getEffectUrl())) {
            LogUtil.debug("ayla_svga", "load svga :" + roomGift.getEffectUrl());
            getExtendPresenter(SvgaPlayPresenter.class).loadSvgaDefault(roomGift.getEffectUrl());
        }
        // The gift animation plays whether or not an effect was queued, repeated by the gift count
        // in the message.
        mGiftAnimationView.playGift(giftBean.getFrom_user(), giftBean.getTo_user(), giftBean.getGift_info(), giftBean.getNum());
        return false;
    }

    /**
     * Plays the VIP entry animation for each user currently in the room, then clears RoomManager's
     * pending VIP list. Users reported later arrive one by one through joinedVipUserEvent.
     */
    private void showJoinedVipUsers() {
        List<RoomUser> users = RoomManager.getInstance().getRoomUsers();
        if (users != null) {
            for (RoomUser user : users) {
                showJoinedVipUser(user);
            }
        }
        RoomManager.getInstance().clearPendingVipUsers();
    }

    /**
     * Only a user who holds a seat may start the game. A seated user goes straight to
     * presenter.loadAdventure. Anyone else gets a dialog offering to take a seat, and the seat is
     * taken only after microphone permission is granted.
     */
    private void checkStartGame() {
        SeatInfo seatInfo = RoomManager.getInstance().findSeatOfUser(UserManager.getInstance().getUser().userId);
        if (seatInfo == null) {
            TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
            builder.setContent(R.string.only_onseat_can_start);
            builder.setConfirmText(R.string.yes);
            builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
                @Override
                public boolean onClick(@NonNull TipsDialog dialog, View view) {
                    PermissionHelper helper = new PermissionHelper(VoiceRoomActivity.this);
                    // Permission is requested only after the user confirms. A denial does nothing,
                    // so the user stays off-seat.
                    helper.setOnGrantedListener(permission -> changeSeatToFirstEmpty(permission));
                    helper.setDeniedListener((permission, content, requestCode) -> {});
                    helper.request(Manifest.permission_group.MICROPHONE);
                    return false;
                }

                private void changeSeatToFirstEmpty(String permission) {
                    // findFirstEmptySeat returns -1 when every seat is taken. In that case no seat
                    // change is requested and the dialog gives no further feedback.
                    int seatId = RoomManager.getInstance().findFirstEmptySeat();
                    if (seatId != -1) {
                        presenter.changeSeatState(seatId);
                    }
                }
            });
            builder.setCancelText(R.string.cancel);
            Dialog dialog = builder.build(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
            }
            dialog.show();
        } else {
            presenter.loadAdventure();
        }
    }

    /**
     * Asks for microphone permission only when RoomManager says this room should open the mic.
     * Once granted, the room info captured here is handed to enterRoomWithPermission; a denial
     * changes nothing.
     */
    private void checkMicAndEnterRoom() {
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo != null && RoomManager.getInstance().shouldOpenMic(roomInfo)) {
            PermissionHelper helper = new PermissionHelper(VoiceRoomActivity.this);
            helper.setOnGrantedListener(permission -> enterRoomWithPermission(roomInfo, permission));
            helper.setDeniedListener((permission, content, requestCode) -> {});
            helper.request(Manifest.permission_group.MICROPHONE);
        }
    }

    /**
     * Wheel game statuses 1 and 2 both make the heart-draw presenter refresh its game state. Any
     * other status, or no game at all, leaves the screen unchanged.
     */
    private void checkWheelGame() {
        LogUtil.debug("ayla_wheel", "checkWheelGame");
        WheelGame wheelGame = WheelGameManager.getInstance().getGame();
        if (wheelGame != null) {
            LogUtil.debug("ayla_wheel", "checkWheelGame status:" + wheelGame.getStatus());
            if (wheelGame.getStatus() == 1) {
                getExtendPresenter(HeartDrawPresenter.class).refreshGameState();
            } else if (wheelGame.getStatus() == 2) {
                getExtendPresenter(HeartDrawPresenter.class).refreshGameState();
            }
        }
    }

    /**
     * A pending applicant kept in WheelGameManager is shown only while that user still holds a
     * seat. Otherwise the applicant is cleared, so neither this check nor a later
     * ApplyWheelGameEvent brings back a stale request.
     */
    private void checkWheelGameApply() {
        RoomUser inviteUser = WheelGameManager.getInstance().getApplyUser();
        if (inviteUser != null) {
            SeatInfo seatInfo = RoomManager.getInstance().findSeatOfUser(inviteUser.getUserId());
            LogUtil.info("ayla_room", "查找坐席上是否有该用户：" + inviteUser.getUserId());
            if (seatInfo != null) {
                LogUtil.info("ayla_room", "找到了");
                showGameApplyDialog(inviteUser);
            } else {
                WheelGameManager.getInstance().setApplyUser(null);
            }
        }
    }

    /**
     * Posting to messageView makes the check run on a later pass of the main thread, after
     * onCreate has returned.
     */
    private void postCheckWheelApply() {
        messageView.post(new Runnable() {
            @Override
            public void run() {
                checkWheelGameApply();
            }
        });
    }

    /**
     * Clearing answerView along with the container stops refreshAdventureTimer from restarting a
     * timer for a view that is no longer shown.
     */
    private void hideAdventureGame() {
        if (mGameContainer != null) {
            if (mGameContainer.getChildCount() > 0) {
                mGameContainer.removeAllViews();
            }
            mGameContainer.setVisibility(View.GONE);
            answerView = null;
        }
    }

    /**
     * updateRoomUi finishes the page when room info is missing. The background is loaded only when
     * a URL is present, so an empty URL keeps whatever image is already shown.
     */
    private void refreshRoomView() {
        updateRoomUi();
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getBgUrl())) {
            roomBg.setPlaceholder(new ColorDrawable(0x999999));
            roomBg.loadUrl(roomInfo.getBgUrl());
        }
    }

    /**
     * Sets up the horizontal coin list from the room's coin list. Later changes to that list reach
     * the adapter through the room-info listener registered in initRoomListeners.
     */
    private void initCoinList(RoomInfo roomInfo) {
        if (roomInfo == null) {
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        coinListAdapter = new CoinListAdapter(roomInfo.getCoinList());
        recyclerView.setAdapter(coinListAdapter);
        coinListAdapter.setOnItemClickListener(this::onCoinItemClick);
    }

    /**
     * Returns true only for an ACTION_UP strictly inside the view's window bounds that moved less
     * than 5 px on each axis since ACTION_DOWN. Example: view at window (0, 200), size 1080x800,
     * gives bounds x 0..1080 and y 200..1000. A down at (500, 600) and up at (502, 603) counts as
     * a tap. An up at (500, 610) is a drag, and a point exactly on an edge is outside.
     */
    private boolean isTapInside(View view, MotionEvent event) {
        if (view == null) return false;
        int[] location = {0, 0};
        view.getLocationInWindow(location);
        int left = location[0], top = location[1];
        int bottom = top + view.getHeight(), right = left + view.getWidth();
        return event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom
                && Math.abs(downX - event.getX()) < 5 && Math.abs(downY - event.getY()) < 5;
    }

    /**
     * The granted permission name is not used. Room info is saved through the presenter only when
     * non-null.
     */
    private void enterRoomWithPermission(RoomInfo roomInfo, String permission) {
        if (roomInfo != null) {
            presenter.saveRoomInfo(roomInfo);
        }
    }

    /**
     * The clicked position is ignored. Every coin item opens the same unfiltered CoinListDialog,
     * unlike the seat coin click in onSeatChildClick, which passes the seated user's id.
     */
    private void onCoinItemClick(BaseQuickAdapter adapter, View view, int position) {
        CoinListDialog coinListDialog = new CoinListDialog();
        coinListDialog.showDialog(getSupportFragmentManager());
    }

    /** Kept so that onDestroy can cancel the delayed first-pay dialog. */
    private final Runnable firstPayDialogTask = this::showFirstPayDialog;

    /**
     * The dialog's action opens the recharge page, so a tap in it leads to openRechargeH5.
     */
    private void showFirstPayDialog() {
        new FirstPayDialog(this::openRechargeH5).showDialog(getSupportFragmentManager());
    }

    private void openRechargeH5() {
        LocalH5Provider.getInstance().openRecharge(this, "", "?from=25");
    }

    private void onComboClicked() {
        presenter.sendComboGift();
    }

    /**
     * Runs when the combo animation ends. It hides the combo button, stops the presenter's game
     * and clears RoomGiftSendManager, so no leftover combo is replayed later.
     */
    private void onComboAnimationEnd() {
        roomGameCenter.hideCombo();
        presenter.stopGame();
        RoomGiftSendManager.getInstance().clear();
    }

    /**
     * Opens the pay list for the gift's product, then dismisses the gift box so only the pay
     * dialog stays on screen.
     */
    private void onGiftBoxPayClick(GiftInfo giftInfo, GiftBoxDialog dialog, View v) {
        Analytics.getInstance().trackClick("605");
        RoomPayListDialog payListDialog = new RoomPayListDialog(giftInfo.getProduct_info(), "4");
        payListDialog.showDialog(getSupportFragmentManager());
        dialog.dismiss();
    }

    /**
     * The parent check makes removal a no-op when the player was never added or has already been
     * removed. WindowManager.removeView throws for a view it does not hold.
     */
    private void removeSvgaView() {
        if (svgaPlayer.getParent() != null) {
            getWindowManager().removeView(svgaPlayer);
        }
    }

    /**
     * The game center needs the activity and both combo callbacks before a RoomSendGiftEvent can
     * show the combo button.
     */
    private void initGameCenter() {
        roomGameCenter.setActivity(this);
        roomGameCenter.setComboClickListener(this::onComboClicked);
        roomGameCenter.setComboAnimationListener(this::onComboAnimationEnd);
    }

    /**
     * Redraws seats, online count and title from the current room info. If the room info is gone,
     * the page closes instead, because every view here depends on it.
     */
    private void updateRoomUi() {
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo != null) {
            seatPanel.setSeatInfo(roomInfo.getSeats());
            onlineNumbers.setText(KlCore.getContext().getString(R.string.online) + ": " + String.valueOf(roomInfo.getOnlineNum()));
            tvRoomname.setText(roomInfo.getTitle());
        } else {
            finish();
        }
    }

    /** Kept so that onDestroy can take it off the room info, which outlives this page. */
    private RoomInfo.RoomInfoListener roomInfoListener;

    /**
     * The room-info listener is registered only when room info exists. The adapter, gift
     * animation, SVGA player and notification callbacks are set in every case, so roomAdapter and
     * svgaPlayer must already exist when this runs.
     */
    private void initRoomListeners(RoomInfo roomInfo) {
        if (roomInfo != null) {
            roomInfo.addRoomInfoListener(roomInfoListener = new RoomInfo.RoomInfoListener() {
                @Override
                public void onCoinListChanged() {
                    // Uses coinListAdapter, which initCoinList creates at the end of onCreate. A
                    // coin callback that fired before that call would find the adapter null.
                    coinListAdapter.setNewData(roomInfo.getCoinList());
                }

                @Override
                public void onCoinIndexChanged(int seatId) {
                    LogUtil.info("jori_index==", seatId + "");
                    // The pending seat id goes to RoomManager, and the whole coin list is redrawn
                    // so the adapter can mark the new index.
                    RoomManager.getInstance().setPendingSeatId(seatId);
                    coinListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onSeatsChanged() {
                    if (seatPanel != null) {
                        seatPanel.refreshAll();
                    }
                }
            });
        }

        // Chooses the click action by message type. Type 4 opens the keyboard, type 8 opens the
        // message's web link, and types 7 and 6 open the card of the adventure user or the
        // guessing-game sender. Any other type opens a card only when the content is a text
        // message, a gift or a notification whose action type is 8; every other case does nothing.
        roomAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                LogUtil.debug("ayla_room", "点击了坐席 position:" + position);
                RoomMessage roomMessage = roomAdapter.getItem(position);
                if (roomMessage.getType() == 4) {
                    bottomPanel.openKeyboard();
                } else if (roomMessage.getType() == 8) {
                    WebLink webLink = roomMessage.getWebLink();
                    LocalH5Provider.getInstance().openUrl(VoiceRoomActivity.this, webLink.getLinkUrl(), "");
                }  else if (roomMessage.getType() == 7) {
                    Adventure adventure = roomMessage.getAdventure();
                    if (adventure != null) {
                        UserBase actionUser = adventure.getUser();
                        if (actionUser != null) {
                            presenter.showUserCard(actionUser);
                        }
                    }
                } else if (roomMessage.getType() == 6) {
                    MessageContent messageContent = roomMessage.getMessageContent();
                    if (messageContent != null) {
                        ImFingerGuessingGameBean fingerGuessingGameBean = (ImFingerGuessingGameBean) messageContent;
                        RoomUser fromUser = fingerGuessingGameBean.getFrom_user();
                        if (fromUser != null) {
                            presenter.showUserCard(fromUser);
                        }
                    }
                } else {
                    MessageContent messageContent = roomMessage.getMessageContent();
                    if (messageContent != null) {
                        if (messageContent instanceof ImRoomTextBean) {
                            ImRoomTextBean imRoomTextBean = (ImRoomTextBean) messageContent;
                            RoomUser fromUser = imRoomTextBean.getFrom_user();
                            if (fromUser != null) {
                                presenter.showUserCard(fromUser);
                            }
                        } else if (messageContent instanceof ImRoomGiftBean) {
                            ImRoomGiftBean roomGiftBean = (ImRoomGiftBean) messageContent;
                            RoomUser fromUser = roomGiftBean.getFrom_user();
                            if (fromUser != null) {
                                presenter.showUserCard(fromUser);
                            }
                        } else if (messageContent instanceof ImRoomNtfBean) {
                            ImRoomNtfBean ntfBean = (ImRoomNtfBean) messageContent;
                            // Only notifications with action type 8 open a user card; other
                            // notification types ignore the click.
                            if (ntfBean.getAction_type() == 8) {
                                UserBase actionUser = ntfBean.getAction_user();
                                if (actionUser != null) {
                                    presenter.showUserCard(actionUser);
                                }
                            }
                        }
                    }
                }
            }
        });

        mGiftAnimationView.setCallBack(new GiftAnimationView.CallBack() {
            @Override
            public void onAnimationEnd() {

            }

            @Override
            public void onUserClick(long userId, long gameId) {
                presenter.requestSeat(userId);
            }
        });
        // The overlay is removed only after the whole queue has finished, so queued effects play
        // back to back in one window.
        svgaPlayer.setCallBack(new SvgaQueuePlayer.CallBack() {
            @Override
            public void onAllFinished() {
                removeSvgaView();
            }
        });
        // Tapping a user in the in-room notification opens a private conversation, keyed by that
        // user's RyId.
        roomNotificationView.setCallBack(new RoomMessageView.CallBack() {
            @Override
            public void onUserClick(UserBase userBase) {
                Postcard postcard = ARouter.getInstance().build("/message/conversation/detail");
                postcard.withString("targetId", userBase.getRyId());
                postcard.withInt("type", Values.CONVERSATION_PRIVATE);
                postcard.navigation();
            }
        });
    }

    /**
     * The dialog shows the applicant's nickname on its own line above the request text. Both
     * buttons clear the stored applicant, so the request is not shown again whichever button is
     * pressed.
     */
    private void showGameApplyDialog(RoomUser inviteUser) {
        String content = inviteUser.getNickname() + "\n" + KlCore.getContext().getString(vchat.common.R.string.someone_apply_game);
        TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
        builder.setContent(content);
        builder.setConfirmText(vchat.common.R.string.accept);
        builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
            @Override
            public boolean onClick(@NonNull TipsDialog dialog, View view) {
                WheelGameManager.getInstance().setApplyUser(null);
                presenter.followUser(inviteUser.getUserId());
                return false;
            }
        });
        builder.setCancelText(vchat.common.R.string.ignore);
        builder.setCancelListener(new DialogBtnListener<TipsDialog>() {
            @Override
            public boolean onClick(@NonNull TipsDialog dialog, View view) {
                WheelGameManager.getInstance().setApplyUser(null);
                presenter.unblockUser(inviteUser.getUserId());
                return false;
            }
        });
        Dialog dialog = builder.build(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
        }
        dialog.show();
    }

    /**
     * Any leftover game view is removed first, so the container only ever holds one view. The
     * count view is shown for the adventure's countdown, and its finish callback switches to the
     * answer view.
     */
    private void startAdventureCountdown(Adventure adventure) {
        if (mGameContainer != null) {
            if (mGameContainer.getChildCount() > 0) {
                mGameContainer.removeAllViews();
            }
            AdventureGameCountView countView = new AdventureGameCountView(this, null);
            countView.start(adventure.getCountdown(), new AdventureGameCountView.CallBack() {
                @Override
                public void onFinish() {
                    RoomInfo info = RoomManager.getInstance().getRoomInfo();
                    // The countdown can end after the page is closing or after the adventure is
                    // over. The switch to the answer view happens only if the page is alive and
                    // the room still has an adventure.
                    if (isFinishing() || mGameContainer == null || info == null || info.getAdventure() == null) return;
                    answerView = null;
                    mGameContainer.removeAllViews();
                    mGameContainer.setVisibility(View.GONE);
                    showAdventureAnswer(adventure);
                }
            });
            mGameContainer.addView(countView);
            mGameContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The answer view is created every time, but it is attached and its timer started only while
     * the adventure's end time is still ahead of server time.
     */
    private void showAdventureAnswer(Adventure adventure) {
        if (mGameContainer == null) return;
        RoomInfo info = RoomManager.getInstance().getRoomInfo();
        if (info == null || info.getAdventure() == null) return;
        if (mGameContainer.getChildCount() > 0) {
            mGameContainer.removeAllViews();
            mGameContainer.setVisibility(View.GONE);
        }
        answerView = new AdventureGameAnswerView(this, null);
        long serverTime = ServerTimeManager.getInstance().getServerTime();
        // The end time is multiplied by 1000, so it is read as seconds, while server time is read
        // as milliseconds. Example: end time 1000 gives 1,000,000 ms; with server time 999,400 the
        // countdown is 600 ms.
        long countdown = adventure.getEndTime() * 1000L - serverTime;
        if (countdown > 0) {
            startAdventureTimer(countdown, adventure);
            mGameContainer.addView(answerView);
            mGameContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pay listener captures the dialog, so onGiftBoxPayClick can dismiss the same box it came
     * from.
     */
    private void showGiftBox(GiftInfo giftInfo) {
        GiftBoxDialog dialog = new GiftBoxDialog(this, giftInfo);
        dialog.setOnPayClickListener(v -> onGiftBoxPayClick(giftInfo, dialog, v));
        dialog.show();
    }

    /**
     * The text is capped at 180 characters and opens with the current announcement. Save sends the
     * trimmed text and the checkbox state through the presenter.
     */
    private void showEditNoticeDialog(RoomInfo roomInfo) {
        EditDialog.EditDialogBuilder builder = EditDialog.builder();
        builder.setTitle(getString(R.string.edit));
        builder.setLabel(getString(R.string.billboard));
        builder.setMaxLength(180);
        builder.setCheckboxTip(R.string.room_modify_notice_dialog_checkbox_tip);
        builder.setContent(roomInfo.getAnnouncement());
        builder.setConfirmText(R.string.common_save);
        builder.setCancelListener(null);
        builder.setConfirmListener(new DialogBtnListener<EditDialog>() {
            @Override
            public boolean onClick(@NonNull EditDialog dialog, View view) {
                String text = dialog.getText().toString();
                if (text != null) {
                    // Room info is fetched again at click time, because the dialog can outlive the
                    // room. If the room info is gone, nothing is sent.
                    RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                    if (roomInfo != null) {
                        presenter.sendRoomMessage(text.trim(), roomInfo.getRoomId(), dialog.isChecked());
                    }
                }
                return false;
            }
        });
        builder.build(this).show();
    }

    /**
     * answerView must be non-null here; both callers set or check it first. The owner flag is read
     * when the timer starts and passed to the view.
     */
    private void startAdventureTimer(long countdown, Adventure adventure) {
        answerView.start(countdown, adventure, RoomManager.getInstance().isRoomOwner(), new AdventureGameAnswerView.CallBack() {
            @Override
            public void onFinish(boolean present) {
                if (isFinishing() || mGameContainer == null) return;
                // present true: the game is torn down and GameManager clears its adventure.
                // present false: the room info is refreshed from the server instead.
                if (present) {
                    mGameContainer.removeAllViews();
                    mGameContainer.setVisibility(View.GONE);
                    answerView = null;
                    GameManager.getInstance().clearAdventure();
                } else {
                    presenter.refreshRoomInfo();
                }
            }
        });
    }

    /**
     * Runs after each seat update. While an answer view is showing, GameManager gets the latest
     * adventure and the timer restarts with the remaining time from server time. An adventure that
     * has already ended gets no restart.
     */
    private void refreshAdventureTimer() {
        if (answerView != null) {
            RoomInfo info = RoomManager.getInstance().getRoomInfo();
            if (info != null) {
                Adventure adventure = info.getAdventure();
                if (adventure != null) {
                    GameManager.getInstance().updateAdventure(adventure, info);
                    long serverTime = ServerTimeManager.getInstance().getServerTime();
                    long countdown = adventure.getEndTime() * 1000L - serverTime;
                    if (countdown > 0) {
                        startAdventureTimer(countdown, adventure);
                    }
                }
            }
        }
    }

    /**
     * For types 5 and 6 only the last row is rebound; other types rebind every row. Both paths
     * then scroll to the newest message.
     */
    private void onMessageChanged(RoomMessage message) {
        if (message.getType() == 5
         || message.getType() == 6) {
            if (roomAdapter.getData().size() > 0) {
                roomAdapter.notifyItemChanged(roomAdapter.getData().size() - 1);
            }
        } else {
            roomAdapter.notifyDataSetChanged();
        }
        onBottomPanelShown();
    }

    private void notifyAdapterChanged() {
        roomAdapter.notifyDataSetChanged();
    }

    private void showJoinedVipUser(RoomUser user) {
        if (mGiftAnimationView != null) {
            mGiftAnimationView.showVipEnter(user);
        }
    }

    /**
     * After the page is recreated, an adventure still present in the room info brings its answer
     * view back.
     */
    private void restoreAdventure() {
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo != null && roomInfo.getAdventure() != null) {
            showAdventureAnswer(roomInfo.getAdventure());
            presenter.leaveRoom();
        }
    }

    /**
     * Replays gift effects and gift animations that RoomManager stored while this page was not
     * showing. Each effect entry holds a repeat count and a URL. Every stored message is cast to
     * ImRoomGiftBean; messages with no content are skipped.
     */
    private void restoreGiftState() {
        List<Pair<Integer, String>> effectList = RoomManager.getInstance().getGiftEffectList();
        if (effectList != null) {
            for (Pair<Integer, String> pair : effectList) {
                int repeatTimes = pair.first;
                LogUtil.debug("ayla_svga", "load svga :" + pair.second);
                // The effect is queued once per repeat. Example: the pair (3, url) loads url three
                // times, and svgaPlayer plays them in sequence.
                for (int i = 0; i < repeatTimes; i++) {
                    getExtendPresenter(SvgaPlayPresenter.class).loadSvgaDefault(pair.second);
                }
            }
        }
        List<RoomMessage> giftMessages = RoomManager.getInstance().getMessages();
        if (giftMessages != null && giftMessages.size() > 0) {
            for (RoomMessage msg : giftMessages) {
                ImRoomGiftBean imRoomGiftBean = (ImRoomGiftBean) msg.getMessageContent();
                if (imRoomGiftBean == null) {
                    continue;
                }
                int repeatTimes = imRoomGiftBean.getNum();
                mGiftAnimationView.playGift(imRoomGiftBean.getFrom_user(), imRoomGiftBean.getTo_user(), imRoomGiftBean.getGift_info(), repeatTimes);
            }
        }
        // Clearing the stored messages keeps a later recreation of the page from playing the same
        // gifts again.
        RoomManager.getInstance().clearMessages();
    }

    /**
     * Only a null adventure has an effect here: it hides the game. Showing a game is driven by
     * StartAdventureEvent.
     */
    @Override
    public void showAdventure(Adventure adventure) {
        if (adventure == null) {
            hideAdventureGame();
        }
    }

    /**
     * The child's id picks the action. The photo and the mic icon both go to the presenter's seat
     * click with the room id. The coin badge opens a coin list filtered to the seated user, and an
     * empty seat opens nothing.
     */
    @Override
    public void onSeatChildClick(View childView, int index) {
        if (childView.getId() == R.id.seat_photo) {
            LogUtil.debug("ayla_rooom", "seat photo click");
            RoomInfo info = RoomManager.getInstance().getRoomInfo();
            presenter.onSeatClick(childView, index, info.getRoomId());
        } else if (childView.getId() == R.id.micro_logo) {
            RoomInfo info = RoomManager.getInstance().getRoomInfo();
            if (info != null) {
                presenter.onSeatClick(childView, index, info.getRoomId());
            }
        } else if (childView.getId() == R.id.seat_coin_new) {
            RoomInfo info = RoomManager.getInstance().getRoomInfo();
            if (info == null) {
                return;
            }
            SeatInfo seatInfo = RoomManager.getInstance().getSeatInfo(index);
            if (seatInfo != null && seatInfo.getUser() != null) {
                CoinListDialog dialog = new CoinListDialog(Long.valueOf(seatInfo.getUser().getUserId()));
                dialog.showDialog(getSupportFragmentManager());
            }
        }
    }

    @Override
    public boolean onTimeObjCheck(@NotNull VoiceTimeManager.TimeObj timeObj) {
        new VoiceRemindDialog(this, timeObj).show();
        return true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EmojiKeyEvent(EmojiKeyEvent event) {
        bottomPanel.deleteLastChar(event.getKey());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void GiftPackagePaySuccessEvent(GiftPackagePaySuccessEvent event) {
        presenter.refreshGifts();
        presenter.stopGame();
    }

    /**
     * This callback marks the user as not speaking, and onVoiceEventSecond marks them as speaking;
     * RoomManager holds the flag.
     */
    @Override
    public void onVoiceEventFirst(long userId) {
        RoomManager.getInstance().setUserSpeaking(userId, false);
    }

    @Nullable
    @Override
    protected RoomContract.Presenter createPresenter() {
        return new RoomPresenter();
    }

    @Override
    public void onKeyboardHidden() {
        roomGameCenter.setVisibility(View.GONE);
    }

    @Override
    public void onRoomClosed() {
        finish();
    }

    @Override
    public void onRoomReset() {
        hideAdventureGame();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RoomSendGiftEvent(RoomSendGiftEvent event) {
        presenter.stopGame();
        if (event != null) {
            boolean isComboGift = event.isCombo();
            if (isComboGift) {
                roomGameCenter.showCombo();
            }
        }
    }

    @Override
    public void onBottomPanelShown() {
        layoutManager.scrollToPosition(roomAdapter.getData().size() - 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChange(VipChangeEvent vipChangeEvent) {
        LogUtil.verbose("jori_", "vipChangeEvent");
        presenter.loadBanner();
        presenter.loadVipInfo();
    }

    /**
     * The extension presenters are registered before the base init, so getExtendPresenter can find
     * them from onCreate on.
     */
    @Override
    protected void onPrePresenterInit() {
        registerExtendPresenter(new SvgaPlayPresenter());
        registerExtendPresenter(new HeartDrawPresenter());
        super.onPrePresenterInit();
    }

    /**
     * Only a start triggers the combo replay. The combo entry, keyed by sender id, receiver id and
     * gift id, is removed from RoomGiftSendManager before the animation, and the message list is
     * redrawn. The gift then plays lastTimes times, with its SVGA effect queued once when the gift
     * has one.
     */
    @Override
    public void showGameStatus(boolean isStart) {
        if (isStart) {
            //显示Combo动画
            ComboGift comboGift = RoomGiftSendManager.getInstance().getComboGift();
            int lastTimes = RoomGiftSendManager.getInstance().getComboTimes();
            if (comboGift != null && lastTimes > 0) {
                LogUtil.info("ayla_combo", "show animation times:" + lastTimes);
                RoomGiftSendManager.getInstance().removeCombo(comboGift.getFromUser().getUserId(), comboGift.getToUser().getUserId(), comboGift.getGiftBean().getId());
                notifyAdapterChanged();

                RoomGift roomGift = comboGift.getGiftBean();
                if (roomGift != null && roomGift.getIsEffect() == 1 && !TextUtils.isEmpty(roomGift.getEffectUrl())) {
                    LogUtil.debug("ayla_svga", "load svga :" + roomGift.getEffectUrl());
                    getExtendPresenter(SvgaPlayPresenter.class).loadSvgaDefault(roomGift.getEffectUrl());
                }

                mGiftAnimationView.playGift(comboGift.getFromUser(), comboGift.getToUser(), comboGift.getGiftBean(), lastTimes);
            }
        }
    }

    @Override
    public void showVipInfo(VipManager.VipInfo vipInfo) {
        bottomPanel.setVipInfo(vipInfo);
    }

    /**
     * Each menu item records its click code with Analytics before acting. The draw item starts the
     * game only while no adventure is running in the room.
     */
    @Override
    public void onGameClicked() {
        RoomBottomGameDialog dialog = new RoomBottomGameDialog();
        dialog.setItemListener(new RoomBottomGameDialog.ItemListener() {

            @Override
            public void onDice() {
                Analytics.getInstance().trackClick("604");
                presenter.releaseResources();
            }

            @Override
            public void onTruthDare() {
                Analytics.getInstance().trackClick("602");
                new AdventureGameDialog().showDialog(getSupportFragmentManager());
            }

            @Override
            public void onFinger() {
                Analytics.getInstance().trackClick("603");
                presenter.initRoom();
            }

            @Override
            public void onDraw() {
                if (RoomManager.getInstance().getRoomInfo().getAdventure() == null) {
                    Analytics.getInstance().trackClick("605");
                    checkStartGame();
                }
            }
        });
        dialog.showDialog(getSupportFragmentManager());
    }


    /**
     * Same gate as the menu's draw item: the game starts only when no adventure is running.
     */
    @Override
    public void onHeadDrawClicked() {
        if (RoomManager.getInstance().getRoomInfo().getAdventure() == null) {
            Analytics.getInstance().trackClick("606");
            checkStartGame();
        }
    }

    public void onAddFriend(User user) {
        presenter.addFriend(user);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addEmoji(AddEmojiEvent event) {
        bottomPanel.appendText(event.getEmoji().toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void applyWheelGameEvent(ApplyWheelGameEvent event) {
        checkWheelGameApply();
    }

    /**
     * The player is added to the window the first time and reused while it stays attached. Each
     * video then joins its queue through play.
     */
    @Override
    public void showVideo(@NotNull SVGAVideoEntity videoItem) {
        LogUtil.debug("ayla_svga", "on svga get");
        if (svgaPlayer.getParent() == null) {
            // A full-screen, transparent window type that cannot take focus or touches, so the
            // effect is drawn over the page while taps still reach the views below.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            getWindowManager().addView(svgaPlayer, lp);
        }
        svgaPlayer.play(videoItem);
    }

    @Override
    public void onSendMessage(String text) {
        presenter.sendTextMessage(text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void needRecharge(NeedRechargeEvent event) {
        LogUtil.verbose("jori_room", "跳转充值");
        LocalH5Provider.getInstance().openRecharge(this, "", "?from=13");
    }

    /**
     * The presenter check makes events that arrive while no presenter exists draw nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyMessageEvent(NotifyMessageEvent event) {
        if (event != null && presenter != null) {
            roomNotificationView.showNotification(event.getMessage(), event.getUser());
        }
    }

    @Override
    public void onVoiceEventSecond(long userId) {
        RoomManager.getInstance().setUserSpeaking(userId, true);
    }

    /**
     * Order matters here. The message layout manager must exist before the first scroll.
     * svgaPlayer and roomAdapter must exist before initRoomListeners sets their callbacks.
     * EventBus is registered only after the views are bound and the adapter is built, because
     * subscribers use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_voiceroom);
        KeyboardUtils.fixAndroidBug5497(this);
        ButterKnife.bind(this);
        roomToolbar.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
        bottomPanel.setActivity(this);
        bottomPanel.setRoomPannelListener(this);
        // The adapter is created before initMessageLayout and set on messageView before
        // onBottomPanelShown, which reads its data size.
        roomAdapter = new RoomAdapter(RoomManager.getInstance().getMessageList());
        initMessageLayout();
        messageView.addItemDecoration(new SimplePaddingDecoration(this, DensityUtil.dp2px(this, 4f)));
        messageView.setAdapter(roomAdapter);
        onBottomPanelShown();

        // Created here instead of being bound, because the player lives in its own window rather
        // than in the layout.
        svgaPlayer = new SvgaQueuePlayer(this, null);

        roomAdapter.notifyDataSetChanged();
        seatPanel.setSeatPanelListener(this);
        refreshRoomView();
        EventBus.getDefault().register(this);
        checkMicAndEnterRoom();
        VoiceTimeManager.getInstance().addVoiceTimeListener(this);
        RoomManager.getInstance().setVoiceEngineListener(this);
        RoomManager.getInstance().setRoomAction(RoomActionEnum.OPEN_ROOMPAGE);
        // RoomManager is told the room page is open and ready; onDestroy reverses both the action
        // and the ready flag.
        RoomManager.getInstance().setReady(true);
        RoomInfo info = RoomManager.getInstance().getRoomInfo();
        initRoomListeners(info);
        if (info != null) {
            presenter.lockSeat(info.getRoomId());
            restoreAdventure();
            checkWheelGame();
            // a newly created room opens the notice editor once if it has no notice yet
            if (DataKt.getNewRoomId() == info.getRoomId()) {
                // Resetting the new-room id to zero makes this notice prompt a one-time event for
                // that room.
                DataKt.setNewRoomId(0L);
                if (TextUtils.isEmpty(info.getAnnouncement())) {
                    showEditNoticeDialog(info);
                }
            }
        }
        initGameCenter();
        // Seats, banner and VIP info load after the listeners are set, so their results land in
        // views that are already wired.
        presenter.loadSeats();
        presenter.loadBanner();
        presenter.loadVipInfo();
        presenter.stopGame();
        // Stored gifts and VIP entries are replayed once the animation views and SVGA presenter
        // are ready. The wheel-game applicant check is posted to run after onCreate.
        restoreGiftState();
        showJoinedVipUsers();
        postCheckWheelApply();
        initCoinList(info);
    }

    /**
     * Undoes onCreate's registrations. It cancels the pending first-pay dialog, removes the
     * room-info listener from the room info that outlives this page, and hands RoomManager back a
     * closed, not-ready state with its gift info cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        VoiceTimeManager.getInstance().removeVoiceTimeListener(this);
        ivBack.removeCallbacks(firstPayDialogTask);
        RoomInfo info = RoomManager.getInstance().getRoomInfo();
        if (info != null) {
            info.removeRoomInfoListener(roomInfoListener);
        }
        RoomManager.getInstance().releaseResources();
        RoomManager.getInstance().setRoomAction(RoomActionEnum.CLOSE_ROOMPAGE);
        RoomManager.getInstance().setReady(false);
        RoomManager.getInstance().clearGiftInfo();
        presenter.stopGame();
        if (roomGameCenter != null) {
            roomGameCenter.release();
        }
    }

    /**
     * When an existing instance gets a new intent, the room view is redrawn from the current room
     * info; if that info is gone, updateRoomUi closes the page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshRoomView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeAdventureGameEvent(CloseAdventureEvent event) {
        hideAdventureGame();
    }

    /**
     * Every event still goes to super, so child views get their touches as usual. A tap, not a
     * drag, on the message list also closes the keyboard.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isTapInside(messageView, event)) {
                bottomPanel.closeKeyboard();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * An empty seat has no user, so the gift selector opens only for an occupied seat, targeting
     * that user's id.
     */
    @Override
    public void onSeatGiftClick(SeatInfo seatInfo) {
        UserBase user = seatInfo.getUser();
        if (user != null) {
            RoomManager.getInstance().openGiftSelector(this, user.getUserId());
        }
    }

    /**
     * iv_notice lets the owner edit the notice and shows everyone else a read-only popup. iv_quit
     * asks for confirmation first, and the owner and other users get different presenter calls.
     * Tapping the online count sends an invite for the current room. Missing room info closes the
     * page from the notice button.
     */
    @OnClick({R2.id.iv_back, R2.id.iv_notice, R2.id.iv_quit, R2.id.online_numbers_click})
    public void onViewClicked(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        } else if (view.getId() == R.id.iv_notice) {
            RoomInfo info = RoomManager.getInstance().getRoomInfo();
            if (info != null) {
                if (RoomManager.getInstance().isRoomOwner()) {
                    showEditNoticeDialog(info);
                } else {
                    // An empty announcement is replaced by a placeholder text, so the popup is
                    // never blank.
                    String txt = TextUtils.isEmpty(info.getAnnouncement()) ? getString(R.string.there_is_nothing_here) : info.getAnnouncement();
                    RoomNoticeWindow noticeWindow = new RoomNoticeWindow(VoiceRoomActivity.this, txt);
                    // The popup is anchored to the notice icon and moved 19 dp up from its usual
                    // spot below the anchor.
                    noticeWindow.showAsDropDown(view, 0, -DensityUtil.dp2px(this, 19f), Gravity.TOP | Gravity.START);
                }
            } else {
                finish();
            }
        } else if (view.getId() == R.id.iv_quit) {
            TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
            builder.setContent(getString(R.string.sure_to_leave_room));
            builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
                @Override
                public boolean onClick(@NonNull TipsDialog dialog, View view) {
                    RoomInfo info = RoomManager.getInstance().getRoomInfo();
                    if (RoomManager.getInstance().isRoomOwner()) {
                        presenter.blockUser(info.getRoomId());
                    } else {
                        presenter.exitRoom(info.getRoomId());
                    }
                    return false;
                }
            });
            builder.setCancelText(R.string.no);
            Dialog dialog = builder.build(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
            }
            dialog.show();
        } else if (view.getId() == R.id.online_numbers_click) {
            RoomInfo info = RoomManager.getInstance().getRoomInfo();
            if (info != null) {
                presenter.inviteUser(info.getRoomId());
            }
        }
    }

    @Override
    public void showGift(GiftInfo giftInfo) {
        showGiftBox(giftInfo);
    }

    @Override
    public void onGiftClicked() {
        RoomManager.getInstance().openGiftPanel(VoiceRoomActivity.this);
    }

    @Override
    public void showBanner(VoiceRoomBannerInfo voiceRoomBannerInfo) {
        if (voiceRoomBannerInfo != null && voiceRoomBannerInfo.getBanner_list() != null) {
            LogUtil.verbose("jori", voiceRoomBannerInfo.toString());
            roomGameCenter.setGameData(voiceRoomBannerInfo);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void roomInfoChangeEvent(RoomInfoChangeEvent event) {
        LogUtil.debug("ayla_room", "刷新信息");
        updateRoomUi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void roomMessageEvent(RoomMessageEvent event) {
        if (event != null && presenter != null) {
            handleGiftMessage(event.getMessage());
            onMessageChanged(event.getMessage());
        }
    }

    /**
     * Handles each room operation. CLOSE_ROOM finishes the page. APPLY_MICRO and INVITE_MICRO open
     * dialogs whose accept path needs microphone permission. REJECT_INVITE shows a toast with the
     * user's nickname, and ACCEPT_INVITE has no branch body.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void roomOperationEvent(RoomOperationEvent event) {
        UserBase user = event.getUser();
        if (event.getOperation() == RoomOperation.CLOSE_ROOM) {
            finish();
        } else if (event.getOperation() == RoomOperation.APPLY_MICRO) {
            RoomManager.getInstance().indexOfSeat(event.getSeatIndex());
            String content = String.format(getString(R.string.seat_apply), user.getNickname());
            TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
            builder.setContent(content);
            builder.setConfirmText(R.string.accept);
            builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
                @Override
                public boolean onClick(@NonNull TipsDialog dialog, View view) {
                    PermissionHelper helper = new PermissionHelper(VoiceRoomActivity.this);
                    // The accept action waits for microphone permission; a denial leaves the
                    // request unanswered.
                    helper.setOnGrantedListener(permission -> acceptApply(user, event, permission));
                    helper.setDeniedListener((permission, reason, requestCode) -> {});
                    helper.request(Manifest.permission_group.MICROPHONE);
                    return false;
                }

                private void acceptApply(UserBase user, RoomOperationEvent event, String permission) {
                    presenter.kickSeatUser(user.getUserId(), event.getSeatIndex());
                }
            });
            builder.setCancelText(R.string.ignore);
            builder.setCancelListener(new DialogBtnListener<TipsDialog>() {
                @Override
                public boolean onClick(@NonNull TipsDialog dialog, View view) {
                    return false;
                }
            });
            Dialog dialog = builder.build(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
            }
            dialog.show();
        } else if (event.getOperation() == RoomOperation.INVITE_MICRO) {
            TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
            builder.setContent(R.string.host_invite_you);
            builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
                @Override
                public boolean onClick(@NonNull TipsDialog dialog, View view) {
                    PermissionHelper helper = new PermissionHelper(VoiceRoomActivity.this);
                    // Taking the offered seat happens only after microphone permission is granted.
                    helper.setOnGrantedListener(permission -> acceptInvite(event, permission));
                    helper.setDeniedListener((permission, reason, requestCode) -> {});
                    helper.request(Manifest.permission_group.MICROPHONE);
                    return false;
                }

                private void acceptInvite(RoomOperationEvent event, String permission) {
                    presenter.onUserSeatChanged(event.getRoomId(), event.getSeatIndex());
                }
            });
            builder.setCancelText(R.string.no);
            builder.setCancelListener(new DialogBtnListener<TipsDialog>() {
                @Override
                public boolean onClick(@NonNull TipsDialog dialog, View view) {
                    presenter.switchSeat(event.getRoomId(), event.getSeatIndex());
                    return false;
                }
            });
            Dialog dialog = builder.build(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
            }
            dialog.show();
        } else if (event.getOperation() == RoomOperation.REJECT_INVITE) {
            CommonToast.show(String.format(getString(R.string.reject_invite), user.getNickname()));
        } else if (event.getOperation() == RoomOperation.ACCEPT_INVITE) {
        }
    }

    /**
     * The first-pay flag is saved to SharedPreferences and drives the panel's red dot. The delayed
     * dialog is scheduled only for non-owners, only when TimeUtil reports a new day, and only when
     * the flag is true; the show time is saved first.
     */
    @Override
    public void setFirstPay(boolean isFirstPay) {
        SPUtils.getInstance().put("is_first_pay", isFirstPay);
        bottomPanel.setRedDotVisible(isFirstPay);
        if (isFirstPay && TimeUtil.isNewDay() && !RoomManager.getInstance().isRoomOwner()) {
            SPUtils.getInstance().put("first_pay_dialog_time", TimeUtil.getCurrentTime());
            // The delay is posted on ivBack, a view of this page; onDestroy cancels it.
            ivBack.postDelayed(firstPayDialogTask, 10000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void seatSpeakerEvent(RoomSeatSpeakerEvent event) {
        // Only the seats of the listed speakers are redrawn. A full seat change uses
        // seatUpdateEvent instead.
        seatPanel.refreshItem(event.getSpeakers());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void seatUpdateEvent(RoomSeatUpdateEvent event) {
        // After redrawing every seat, a running adventure timer is started again with the updated
        // room info.
        seatPanel.refreshAll();
        refreshAdventureTimer();
    }

    /**
     * If no gift info is cached in RoomManager, the gifts are loaded by the event's gift id, and
     * the box appears once showGift is called back. Otherwise the cached box opens right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showGiftPackEvent(ShowGiftPackEvent event) {
        if (event != null && presenter != null) {
            if (RoomManager.getInstance().getGiftInfo() == null) {
                presenter.loadGifts(event.getGiftId());
            } else {
                showGiftBox(RoomManager.getInstance().getGiftInfo());
            }
        }
    }

    /**
     * The event's flag chooses between the countdown view and the answer view. An event with no
     * adventure is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startAdventureGameEvent(StartAdventureEvent event) {
        if (event.getAdventure() != null) {
            Adventure adventure = event.getAdventure();
            if (event.isCountdown()) {
                //Start count.
                startAdventureCountdown(adventure);
            } else {
                //Question answer.
                showAdventureAnswer(adventure);
            }
        }
    }

    /**
     * Action type 0 refreshes the heart-draw game state and type 1 refreshes its dialog; other
     * types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wheelGameActionEvent(WheelGameActionEvent event) {
        LogUtil.debug("ayla_wheel", "wheelGameActionEvent type:" + event.getType());
        if (event.getType() == 0) {
            getExtendPresenter(HeartDrawPresenter.class).refreshGameState();
        } else if (event.getType() == 1) {
            getExtendPresenter(HeartDrawPresenter.class).refreshGameDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wheelGameEvent(WheelGameEvent event) {
        // The finishing check keeps a closing page from touching its views or presenters.
        if (isFinishing()) return;
        checkWheelGame();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void joinedVipUserEvent(RoomJoinedVipUserEvent event) {
        showJoinedVipUser(event.getUser());
    }

    /**
     * Called from onCreate before the first scroll. Replacing the layout manager also resets the
     * message list's scroll position.
     */
    protected void initMessageLayout() {
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageView.setLayoutManager(layoutManager);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gameGiftEvent(GameGiftEvent event) {
        // The page may already be finishing when the event is delivered, so the seat refresh is
        // skipped then.
        if (isFinishing()) return;
        seatPanel.refreshSeat(event.getGameGift());
    }

    /**
     * The game center is visible only while the keyboard is open; onKeyboardHidden hides it again.
     */
    @Override
    public void onKeyboardShown() {
        roomGameCenter.setVisibility(View.VISIBLE);
    }

    /**
     * Seat taps have no action here. Clicks are handled per child view in onSeatChildClick.
     */
    @Override
    public void onSeatClick(View seatView, int seatId) {

    }

}
