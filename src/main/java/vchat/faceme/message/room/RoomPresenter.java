/*
 * Presenter logic for a voice chat room screen. It turns seat clicks, list taps and view requests
 * into room operations, mostly by wrapping a RoomManager, WheelGameManager or REST call in an Exec
 * task whose compute result goes to onResult and whose LocaleException goes to reportError. Popups
 * and dialogs built here call back into the same presenter methods, so a seat click can lead
 * through openSeatUser, requestSeat and addFriend to a user detail dialog whose buttons start
 * further tasks. Two paging cursors, two mode flags and the open user list dialog are shared
 * across calls, so a fresh list needs its cursor and inviteMode reset before its loader runs.
 * Join, leave and text messages go out through the message sender and, on success, are appended to
 * RoomManager and posted on EventBus.
 */
package vchat.faceme.message.room;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.entity.ComboGift;
import vchat.common.entity.PopupBean;
import vchat.common.entity.RoomFirstPayBean;
import vchat.common.entity.RoomGiftPackInfo;
import vchat.common.entity.RoomUser;
import vchat.common.entity.VoiceRoomBannerInfo;
import vchat.common.entity.response.ApplySeatBeanResponse;
import vchat.common.entity.response.RoomInviteUserResponse;
import vchat.common.entity.response.RoomOnlineUserResponse;
import vchat.common.event.NeedRechargeEvent;
import vchat.common.event.RoomMessageEvent;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.helper.PermissionHelper;
import vchat.common.im.bean.RoomMessage;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.StorageProvider;
import vchat.common.provider.message.IMessageSenderProvider;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.SeatInfo;
import vchat.common.voice.manager.RoomGiftSendManager;
import vchat.common.voice.manager.RoomManager;
import vchat.common.voice.manager.RoomMessageManager;
import vchat.common.voice.manager.WheelGameManager;
import vchat.common.widget.CommonToast;
import vchat.common.widget.dialog.DialogBtnListener;
import vchat.common.widget.dialog.TipsDialog;
import vchat.faceme.message.R;
import vchat.faceme.message.widget.RoomPopupWindow;

/**
 * Uses the base contract class for view, getContext2, isViewAttached, execInternal and
 * doExecWithStack. Most operations below wrap their work in one of the two exec helpers; the Rong
 * IM message sends report through their own callbacks instead.
 */
public class RoomPresenter extends RoomContract.Presenter {

    /**
     * Paging cursor for the online user list (GetRoomUsers). A value of 0 requests the first page,
     * and each non-empty response replaces it with the server's last_score so the next load
     * continues from there. Only inviteUser resets it.
     */
    long lastScore = 0;
    /**
     * Paging cursor for the invite list (GetInviteSitUsers), held as a String to match the
     * response's last_score. It is reset to "0" only when the seat invite popup starts a fresh
     * list.
     */
    String inviteLastScore = "0";
    /**
     * False means the next loaded page opens a new user list dialog; true means it is appended to
     * the open one. onLoadMore sets it to true, and the invite popup and inviteUser set it back to
     * false. In the invite list it also suppresses the online header on follow-up pages.
     */
    boolean inviteMode = false;
    /**
     * Records which loader ran last: true after loadRoomUsers, false after loadInviteSitUsers.
     * onLoadMore uses it to fetch the next page of the same list, and onItemClick uses it to
     * choose between showing a profile and running seat actions.
     */
    boolean onlineListMode = false;
    /**
     * The most recently built list dialog, kept so later pages can be appended and loading
     * indicators stopped. Each first page replaces it, and nothing here sets it back to null.
     */
    RoomUserListDialog userListDialog;

    /**
     * Sender for join, leave and text messages, resolved once in the constructor.
     */
    IMessageSenderProvider messageSender;

    public RoomPresenter() {
        messageSender = ProviderFactory.getInstance().getMessageSenderProvider();
    }

    /**
     * Appends a further page to the open dialog. If no dialog has been built yet, the page is
     * dropped.
     */
    private void refreshUserList(List<RoomUser> data) {
        if (userListDialog != null) {
            userListDialog.appendUsers(data);
        }
    }

    /**
     * Two-entry popup whose click type is the entry's position: 0 is invite and 1 is lock. For
     * example, tapping the second entry gives type 1, which looks up the seat at seatIndex and
     * calls openSeat with that seat's id. The popup is dismissed whatever was tapped, including a
     * type neither branch handles.
     */
    private void showSeatInvitePopup(View v, int seatIndex) {
        List<PopupBean> list = new ArrayList<>();

        PopupBean popupBean1 = new PopupBean();
        popupBean1.setImgRes(R.mipmap.room_seat_pop_invite);
        popupBean1.setText(KlCore.getContext().getString(R.string.invite));
        list.add(popupBean1);

        PopupBean popupBean2 = new PopupBean();
        popupBean2.setImgRes(R.mipmap.room_seat_pop_lock);
        popupBean2.setText(KlCore.getContext().getString(R.string.lock));
        list.add(popupBean2);

        RoomPopupWindow popupWindow = new RoomPopupWindow(getContext2(), list, true);
        popupWindow.showAt(v);
        popupWindow.setOnItemClickListener((type) -> {
            if (type == 0) {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                // Starts a fresh invite list. The cursor goes back to the first page and
                // inviteMode is switched off, so the result opens a new dialog instead of being
                // appended to an old one.
                inviteLastScore = "0";
                inviteMode = false;
                if (roomInfo != null) {
                    //邀请上麦
                    loadInviteSitUsers(roomInfo.getRoomId());
                }
            } else if (type == 1) {
                // The seat is looked up at click time rather than when the popup opened, and a
                // missing seat or room skips the request.
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                SeatInfo seat = RoomManager.getInstance().getSeatInfo(seatIndex);
                if (seat != null && roomInfo != null) {
                    openSeat(roomInfo.getRoomId(), seat.getSeatId());
                }
            }
            popupWindow.dismiss();
        });
    }

    /**
     * Single-entry popup, so the click type is not examined. Any tap frees the seat at seatIndex
     * through freeSeat and then dismisses the popup.
     */
    private void showSeatUnlockPopup(View v, int seatIndex) {
        List<PopupBean> list = new ArrayList<>();

        PopupBean popupBean1 = new PopupBean();
        popupBean1.setImgRes(R.mipmap.room_seat_pop_unlock);
        popupBean1.setText(KlCore.getContext().getString(R.string.unlock));
        list.add(popupBean1);

        RoomPopupWindow popupWindow = new RoomPopupWindow(getContext2(), list, true);
        popupWindow.showAt(v);
        popupWindow.setOnItemClickListener(type -> {
            RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
            SeatInfo seat = RoomManager.getInstance().getSeatInfo(seatIndex);
            if (seat != null && roomInfo != null) {
                freeSeat(roomInfo.getRoomId(), seat.getSeatId());
            }
            popupWindow.dismiss();
        });
    }

    /**
     * Routes a loaded page. A follow-up page (inviteMode true) goes into the existing dialog; a
     * first page builds a new dialog.
     */
    private void showUserList(List<RoomUser> data, long roomId, boolean onlineList) {
        if (inviteMode) {
            refreshUserList(data);
        } else {
            showRoomUserListDialog(data, roomId, onlineList);
        }
    }

    /**
     * Builds the per-user action dialog around a seat. For ids, the callbacks use the seat passed
     * in here, while the enabled check in onSwitchMic and onMicClick reads the seat the dialog
     * hands back. Each callback dismisses the dialog after starting its task, and skips the task
     * when no room is current.
     */
    private void showSeatUserDetail(SeatInfo seat) {
        if (seat == null) return;
        RoomUserDetailDialog userDetailDialog = new RoomUserDetailDialog(getContext2(), seat);
        userDetailDialog.setListener(new RoomUserDetailDialog.IUserDetail() {
            @Override
            public void onSwitchMic(SeatInfo clickedSeat) {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    // An enabled seat goes through kickFromSeat, any other through
                    // moveUserOffSeat; both post a seat update event after success.
                    if (RoomManager.getInstance().isSeatEnabled(clickedSeat.getSeatId())) {
                        kickFromSeat(roomInfo.getRoomId(), seat.getSeatId());
                    } else {
                        moveUserOffSeat(roomInfo.getRoomId(), seat.getSeatId());
                    }
                }
                userDetailDialog.dismiss();
            }

            @Override
            public void onInvite(RoomUser roomUser) {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    // This invite always targets seat id 0, whereas the user list path passes the
                    // tapped seat's id.
                    inviteToSeat(roomInfo.getRoomId(), 0, roomUser.getUserId());
                }
                userDetailDialog.dismiss();
            }

            @Override
            public void onSelect(SeatInfo clickedSeat) {
                // Gift selection is forwarded to the view only while a view is set.
                if (view != null) {
                    view.onSeatGiftClick(clickedSeat);
                }
                userDetailDialog.dismiss();
            }

            @Override
            public void onMoveToSeat() {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                // A seat built for an unseated user still carries a user, but the user is checked
                // before its id is read.
                if (roomInfo != null && seat.getUser() != null) {
                    moveUserToSeat(roomInfo.getRoomId(), seat.getSeatId(), seat.getUser().getUserId());
                }
                userDetailDialog.dismiss();
            }

            @Override
            public void onMicClick(SeatInfo clickedSeat) {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    if (RoomManager.getInstance().isSeatEnabled(clickedSeat.getSeatId())) {
                        kickFromSeat(roomInfo.getRoomId(), seat.getSeatId());
                    } else {
                        // Same choice as onSwitchMic, but the moveUserOffSeat branch runs only
                        // after the microphone permission group is granted; a denial does nothing.
                        // The context is cast to Activity, so this path needs an Activity context.
                        PermissionHelper helper = new PermissionHelper((Activity) getContext2());
                        helper.setOnGrantedListener(permission -> moveUserOffSeat(roomInfo.getRoomId(), seat.getSeatId()));
                        helper.setDeniedListener((permission, message, code) -> {
                        });
                        helper.request("android.permission-group.MICROPHONE");
                    }
                }
                userDetailDialog.dismiss();
            }

            @Override
            public void onMute() {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    // The room id is passed as muteSeat's first argument and the seat id as its
                    // second.
                    muteSeat(roomInfo.getRoomId(), seat.getSeatId());
                }
                userDetailDialog.dismiss();
            }
        });
        userDetailDialog.show();
    }

    /**
     * Shows a user's actions. When the user holds no seat, a new SeatInfo is built with -1 as its
     * first argument and zeros for the rest, wrapping the user so the same dialog can be used.
     */
    private void showUserDetail(RoomUser user) {
        SeatInfo seat = RoomManager.getInstance().findSeatOfUser(user.getUserId());
        if (seat == null) {
            seat = new SeatInfo(-1, 0, 0, 0, user);
        }
        showSeatUserDetail(seat);
    }

    /**
     * For an occupied seat, loads the full user record through requestSeat, which then opens the
     * detail dialog via addFriend. A seat that is missing or has no user does nothing.
     */
    private void openSeatUser(int seatIndex) {
        SeatInfo seatInfo = RoomManager.getInstance().getSeatInfo(seatIndex);
        if (seatInfo != null && seatInfo.getUser() != null) {
            requestSeat(seatInfo.getUser().getUserId());
        }
    }

    /**
     * Builds a fresh dialog for a first page and stores it in userListDialog, replacing any
     * previous reference. The owner id is set only when a room and an owner both exist.
     */
    private void showRoomUserListDialog(List<RoomUser> data, long roomId, boolean onlineList) {
        userListDialog = new RoomUserListDialog(getContext2(), data);
        userListDialog.setOnlineList(onlineList);
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo != null) {
            UserBase user = roomInfo.getOwner();
            if (user != null) {
                userListDialog.setOwnerId(user.getUserId());
            }
        }
        userListDialog.setListener(new RoomUserListDialog.IRoomUserDialog() {
            @Override
            public void onApprove(RoomUser user, int seatIndex) {
                // Only the room owner acts on approvals; for anyone else the tap is ignored and
                // the dialog stays open. A requesting user goes through kickSeatUser with seat id
                // 0.
                if (RoomManager.getInstance().isRoomOwner()) {
                    if (user.isApproveUser()) {
                        RoomPresenter.this.kickSeatUser(user.getUserId(), 0);
                    }
                    userListDialog.dismiss();
                }
            }

            @Override
            public void onLoadMore() {
                // The loading indicator is stopped before the request, and inviteMode is set so
                // the next page is appended. onlineListMode picks the loader: more online users
                // come from GetRoomUsers and more invite entries from GetInviteSitUsers, each with
                // its own cursor.
                userListDialog.finishLoading();
                inviteMode = true;
                if (onlineListMode) {
                    loadRoomUsers(roomId);
                } else {
                    loadInviteSitUsers(roomId);
                }
            }

            @Override
            public void onItemClick(RoomUser user, int seatIndex) {
                // In the online list, any tap shows the user's profile. In the invite list only
                // the owner acts: requesting users go through kickSeatUser with the tapped seat's
                // id, the owner's own entry opens the profile, and anyone else is invited to that
                // seat. The dialog closes in every case.
                if (onlineListMode) {
                    //查看用户资料
                    showUserDetail(user);
                } else if (RoomManager.getInstance().isRoomOwner()) {
                    // seatIndex comes from the dialog and is mapped to a SeatInfo whose seat id
                    // the approve and invite branches send.
                    SeatInfo seatInfo = RoomManager.getInstance().getSeatInfo(seatIndex);
                    if (user.isApproveUser()) {
                        RoomPresenter.this.kickSeatUser(user.getUserId(), seatInfo.getSeatId());
                    } else {
                        if (user.getUserId() == UserManager.getInstance().getUser().userId) {
                            showUserDetail(user);
                        } else {
                            // 房主邀请用户上麦
                            RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                            RoomPresenter.this.inviteToSeat(roomInfo.getRoomId(), seatInfo.getSeatId(), user.getUserId());
                        }
                    }
                }
                userListDialog.dismiss();
            }

            @Override
            public void onAvatarClick(RoomUser user, int seatIndex) {
                userListDialog.dismiss();
                showUserDetail(user);
            }
        });
        userListDialog.show();
    }

    /**
     * 请求上麦
     *
     * @param seatIndex 座位索引
     */
    public void takeSeat(int seatIndex) {
        // Room and seat are read when the call is made and dereferenced in compute, so a current
        // room and a seat at seatIndex must exist. The sit goes through RoomManager.autoSit.
        // Failures reach handleRoomException after the default report, and success has no
        // follow-up here.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        SeatInfo seat = RoomManager.getInstance().getSeatInfo(seatIndex);
        execInternal(new Exec<Boolean>(false) {

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected Boolean compute() throws Exception {
                return RoomManager.getInstance().autoSit(roomInfo.getRoomId(), seat.getSeatId());
            }

            @Override
            protected void onResult(Boolean result) {

            }
        });
    }

    /**
     * 踢用户下麦
     *
     * @param roomId    房间ID
     * @param seatIndex 座位
     */
    public void kickFromSeat(long roomId, int seatIndex) {
        // Calls RoomManager.closeMicrophone for the given seat. The seat update event is posted
        // only after the call succeeds, not on failure.
        execInternal(new Exec<Object>(false) {

            @Override
            protected Object compute() throws Exception {
                return RoomManager.getInstance().closeMicrophone(roomId, seatIndex);
            }

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected void onResult(Object result) {
                RoomManager.getInstance().postSeatUpdateEvent();
            }
        });
    }

    /**
     * Handles a seat change by calling RoomManager.agreeSit with the user id and seat index. The
     * Boolean result is ignored; only failures are acted on.
     */
    @Override
    public void onUserSeatChanged(long userId, int seatIndex) {
        execInternal(new Exec<Boolean>(false) {
            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected Boolean compute() throws Exception {
                return RoomManager.getInstance().agreeSit(userId, seatIndex);
            }

            @Override
            protected void onResult(Boolean result) {

            }
        });
    }

    /**
     * 加载邀请位用户列表
     */
    public void loadInviteSitUsers(long roomId) {
        // Marks the invite list as current before the request, so a later onLoadMore continues
        // this list. The request sends the stored inviteLastScore, so a caller wanting page one
        // must reset it and inviteMode first, as the seat invite popup does.
        onlineListMode = false;
        execInternal(new Exec<RoomInviteUserResponse>(false) {

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
                // Also stops the dialog's loading state on failure; otherwise a failed page would
                // leave the dialog waiting.
                if (userListDialog != null) {
                    userListDialog.finishLoading();
                }
            }

            @Override
            protected RoomInviteUserResponse compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/voiceRoom/voiceRoomApi/GetInviteSitUsers");
                builder.param("room_id", roomId);
                builder.param("last_score", inviteLastScore);
                return builder.build(RoomInviteUserResponse.class).execute();
            }

            @Override
            protected void onResult(RoomInviteUserResponse result) {
                if (userListDialog != null) {
                    userListDialog.finishLoading();
                }
                // A null result shows nothing. Otherwise requesting users come first, all marked
                // as approve users, followed by online users marked as not. The first requester
                // always gets a header with the request count, and the first online user gets one
                // only on a first page. Example: 2 requesters and 3 online users on a first page
                // give 5 rows, with headers on rows 0 and 2. Even two empty lists are passed on to
                // showUserList.
                if (result != null) {
                    inviteLastScore = result.getLast_score();
                    List<RoomUser> data = new ArrayList<>();
                    List<RoomUser> list = result.getRequest_users();
                    if (list != null) {
                        int index = 0;
                        for (RoomUser item : list) {
                            item.setApproveUser(true);
                            if (index == 0) {
                                item.setIsheaderUser(true);
                                item.setHeader(KlCore.getContext().getString(R.string.request) + " :" + result.getRequest_num());
                            } else {
                                item.setIsheaderUser(false);
                            }
                            index++;
                            data.add(item);
                        }
                    }
                    List<RoomUser> onlineList = result.getOnline_users();
                    if (onlineList != null) {
                        int index = 0;
                        for (RoomUser item : onlineList) {
                            item.setApproveUser(false);
                            if (index == 0 && !inviteMode) {
                                item.setIsheaderUser(true);
                                item.setHeader(KlCore.getContext().getString(R.string.online) + " :" + result.getOnline_num());
                            } else {
                                item.setIsheaderUser(false);
                            }
                            index++;
                            data.add(item);
                        }
                    }
                    // False tells a newly built dialog that this is the invite list, not the
                    // online list.
                    showUserList(data, roomId, false);
                }
            }
        });
    }

    /**
     * 离开房间
     */
    @Override
    public void leaveRoom() {
        // Errors are neither reported nor passed to handleRoomException, because reportError does
        // not call super. compute returns null when no room is current. onResult re-reads the room
        // and shows its adventure data if a room is still set.
        doExecWithStack(new Exec<Object>(false) {

            @Override
            protected void reportError(@NotNull LocaleException t) {
            }

            @Override
            protected Object compute() throws Exception {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    return roomInfo.leave(StorageProvider.getInstance().getStorageContext(null));
                }
                return null;
            }

            @Override
            protected void onResult(Object result) {
                RoomInfo info = RoomManager.getInstance().getRoomInfo();
                if (info != null) {
                    view.showAdventure(info.getAdventure());
                }
            }
        });
    }

    /**
     * Sends an InviteSit request for the given seat and user. The parsed response is not
     * inspected; any success shows the invited toast.
     */
    public void inviteToSeat(long roomId, int seatIndex, long userId) {
        execInternal(new Exec<Object>() {

            @Override
            protected Object compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/voiceRoom/voiceRoomApi/InviteSit");
                builder.param("room_id", roomId);
                builder.param("seat_id", seatIndex);
                builder.param("be_invited_uid", userId);
                return builder.build(RoomInviteUserResponse.class).execute();
            }

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected void onResult(Object result) {
                CommonToast.show(KlCore.getContext().getString(R.string.invited));
            }
        });
    }

    /**
     * @param userId    用户Id
     * @param seatIndex 指定座位
     */
    @Override
    public void kickSeatUser(long userId, int seatIndex) {
        // The room is read at call time and dereferenced in compute. The request goes through
        // RoomManager.applySet with the room id, user id and seat id; onApprove passes seat id 0
        // here.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        execInternal(new Exec<Boolean>(false) {
            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected Boolean compute() throws Exception {
                return RoomManager.getInstance().applySet(roomInfo.getRoomId(), userId, seatIndex);
            }

            @Override
            protected void onResult(Boolean result) {

            }
        });
    }

    /**
     * 管理员处理用户上麦
     *
     * @param roomId    房间ID
     * @param seatIndex 座位ID
     * @param userId    用户ID
     */
    public void moveUserToSeat(long roomId, int seatIndex, long userId) {
        // Delegates to RoomManager.kickOutSeat with room, seat and user. The detail dialog's move
        // action calls it with the seat holder's id.
        execInternal(new Exec<Boolean>() {

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected Boolean compute() throws Exception {
                return RoomManager.getInstance().kickOutSeat(roomId, seatIndex, userId);
            }

            @Override
            protected void onResult(Boolean result) {

            }
        });
    }

    /**
     * @param userId 用户id
     */
    @Override
    public void followUser(long userId) {
        // Calls WheelGameManager.agreeUser for the current room. With no current room nothing is
        // sent and onResult receives null.
        execInternal(new Exec<Object>() {

            @Override
            protected Object compute() throws Exception {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    return WheelGameManager.getInstance().agreeUser(roomInfo.getRoomId(), userId);
                }
                return null;
            }

            @Override
            protected void onResult(Object result) {

            }
        });
    }

    /**
     * 申请上麦
     *
     * @param seatId 座位Id
     */
    @Override
    public void changeSeatState(int seatId) {
        // Room and seat are captured now and dereferenced in compute, so both must exist. compute
        // posts an ApplySit request with their ids. onSeatClick reaches this when the room's apply
        // mode is 1, and success only shows the applied toast.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        SeatInfo seat = RoomManager.getInstance().getSeatInfo(seatId);
        execInternal(new Exec<ApplySeatBeanResponse>(false) {
            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected ApplySeatBeanResponse compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/voiceRoom/voiceRoomApi/ApplySit");
                builder.param("room_id", roomInfo.getRoomId());
                builder.param("seat_id", seat.getSeatId());
                return builder.build(ApplySeatBeanResponse.class).execute();
            }

            @Override
            protected void onResult(ApplySeatBeanResponse result) {
                CommonToast.show(KlCore.getContext().getString(R.string.applied));
            }
        });
    }

    /**
     * 查询是否语音房首充
     */
    @Override
    public void loadBanner() {
        // Queries the pay center for the voice room first-pay flag and passes getIs_first_pay to
        // the view when one is set.
        execInternal(new Exec<RoomFirstPayBean>(false) {
            @Override
            protected RoomFirstPayBean compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("xchat.paycenter/payCenterApi/checkIsVoiceRoomFirstPay");
                return builder.build(RoomFirstPayBean.class).execute();
            }

            @Override
            protected void onResult(RoomFirstPayBean result) {
                if (RoomPresenter.this.view != null) {
                    RoomPresenter.this.view.setFirstPay(result.getIs_first_pay());
                }
            }
        });
    }

    /**
     * 停止游戏
     */
    @Override
    public void stopGame() {
        // Stops the current game through RoomManager; nothing follows on success.
        doExecWithStack(new Exec<Object>() {
            @Override
            protected Object compute() throws Exception {
                RoomManager.getInstance().stopCurrentGame();
                return null;
            }

            @Override
            protected void onResult(Object result) {

            }
        });
    }

    /**
     * 刷新房间信息
     */
    @Override
    public void refreshRoomInfo() {
        // Nothing is requested when no room is current. After RoomManager refreshes, the view is
        // reset only if it is still attached.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo != null) {
            doExecWithStack(new Exec<Object>() {
                @Override
                protected Object compute() throws Exception {
                    return RoomManager.getInstance().refreshRoomInfo();
                }

                @Override
                protected void onResult(Object result) {
                    if (isViewAttached()) {
                        view.onRoomReset();
                    }
                }
            });
        }
    }

    /**
     * 禁麦
     *
     * @param userId    用户ID
     * @param seatIndex 座位ID
     */
    public void muteSeat(long userId, int seatIndex) {
        // Passes both arguments in order to RoomManager.leaveSeat; the detail dialog calls this
        // with the room id first and the seat id second.
        execInternal(new Exec<Boolean>() {

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected Boolean compute() throws Exception {
                return RoomManager.getInstance().leaveSeat(userId, seatIndex);
            }

            @Override
            protected void onResult(Boolean result) {

            }
        });
    }

    /**
     * 拉黑
     *
     * @param userId 用户Id
     */
    @Override
    public void blockUser(long userId) {
        // The room is captured at call time, left through leaveRoomSync, and the view is told the
        // room closed. Failures also go to handleRoomException.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        execInternal(new Exec<Object>(true) {
            @Override
            protected Object compute() throws Exception {
                return RoomManager.getInstance().leaveRoomSync(roomInfo);
            }

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected void onResult(Object result) {
                if (view != null) {
                    view.onRoomClosed();
                }
            }
        });
    }

    /**
     * @param roomId    房间ID
     * @param seatIndex 座位ID
     */
    public void openSeat(long roomId, int seatIndex) {
        // Passes the seat to RoomManager.closeSeat; the lock entry of the seat invite popup calls
        // this. A seat update event follows success.
        execInternal(new Exec<Boolean>() {

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected Boolean compute() throws Exception {
                return RoomManager.getInstance().closeSeat(roomId, seatIndex);
            }

            @Override
            protected void onResult(Boolean result) {
                RoomManager.getInstance().postSeatUpdateEvent();
            }
        });
    }

    /**
     * @param userId 用户Id
     */
    @Override
    public void unblockUser(long userId) {
        // Calls WheelGameManager.refuseUser for the current room. The result is null when no room
        // is current.
        execInternal(new Exec<Object>() {
            @Override
            protected Object compute() throws Exception {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    return WheelGameManager.getInstance().refuseUser(roomInfo.getRoomId(), userId);
                }
                return null;
            }

            @Override
            protected void onResult(Object result) {

            }
        });
    }

    /**
     * 指定座位下麦
     *
     * @param roomId    房间ID
     * @param seatIndex 座位ID
     */
    public void moveUserOffSeat(long roomId, int seatIndex) {
        // Calls RoomManager.openMicrophone for the seat and posts a seat update event after
        // success.
        execInternal(new Exec<Object>(false) {

            @Override
            protected Object compute() throws Exception {
                return RoomManager.getInstance().openMicrophone(roomId, seatIndex);
            }

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected void onResult(Object result) {
                RoomManager.getInstance().postSeatUpdateEvent();
            }
        });
    }

    /**
     * 更新房间公告
     *
     * @param content 内容
     * @param roomId  房间id
     */
    @Override
    public void sendRoomMessage(String content, long roomId, boolean is_template) {
        // The local announcement is set only in onResult, after the UpdateAnnouncement request
        // succeeds, so a failed request leaves the stored text unchanged. is_template is sent as 1
        // or 0.
        execInternal(new Exec<Object>() {

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected void onResult(Object result) {
                RoomManager.getInstance().setRoomAnnouncement(content);
                CommonToast.show(KlCore.getContext().getString(R.string.save_success));
            }

            @Override
            protected Object compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/voiceRoom/voiceRoomApi/UpdateAnnouncement");
                builder.param("room_id", roomId);
                builder.param("announcement", content);
                builder.param("is_template", is_template ? 1 : 0);
                return builder.build(BaseResponse.class).execute();
            }
        });
    }

    /**
     * @param roomId    房间ID
     * @param seatIndex 座位ID
     */
    public void freeSeat(long roomId, int seatIndex) {
        // Passes the seat to RoomManager.openSeat. The unlock popup calls this, and a seat update
        // event follows success.
        execInternal(new Exec<Boolean>() {
            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected Boolean compute() throws Exception {
                return RoomManager.getInstance().openSeat(roomId, seatIndex);
            }

            @Override
            protected void onResult(Boolean result) {
                RoomManager.getInstance().postSeatUpdateEvent();
            }
        });
    }

    /**
     * 请求用户详情
     *
     * @param userId 用户Id
     */
    @Override
    public void requestSeat(long userId) {
        // Loads the full User record for userId and hands it to addFriend, which opens the detail
        // dialog. Errors get only the default report.
        execInternal(new Exec<User>(false) {
            @Override
            protected User compute() throws Exception {
                return ProviderFactory.getInstance().getUserProvider().loadUser(userId);
            }

            @Override
            protected void onResult(User result) {
                addFriend(result);
            }
        });
    }

    /*
      加载房间用户列表
     */
    public void loadRoomUsers(long roomId) {
        // Marks the online list as current. Unlike the invite loader, this one ignores a null or
        // empty page entirely, and lastScore advances only when users arrive, so a repeated load
        // after the last page sends the same cursor again.
        onlineListMode = true;
        doExecWithStack(new Exec<RoomOnlineUserResponse>(false) {

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
                if (userListDialog != null) {
                    userListDialog.finishLoading();
                }
            }

            @Override
            protected RoomOnlineUserResponse compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/voiceRoom/voiceRoomApi/GetRoomUsers");
                builder.param("room_id", roomId);
                builder.param("last_score", lastScore);
                return builder.build(RoomOnlineUserResponse.class).execute();
            }

            @Override
            protected void onResult(RoomOnlineUserResponse result) {
                if (userListDialog != null) {
                    userListDialog.finishLoading();
                }
                // Every page marks its first user as a header with the online count, appended
                // pages included. Example: a first call with lastScore 0 that returns three users
                // and last_score 40 stores 40, puts the header on row 0 and opens a new dialog;
                // onLoadMore then sends 40 and appends the next page.
                if (result != null && result.getUsers() != null && result.getUsers().size() > 0) {
                    lastScore = result.getLast_score();
                    List<RoomUser> data = result.getUsers();
                    int index = 0;
                    for (RoomUser item : data) {
                        item.setApproveUser(false);
                        if (index == 0) {
                            item.setIsheaderUser(true);
                            item.setHeader(KlCore.getContext().getString(R.string.online) + " :" + result.getOnline_num());
                        } else {
                            item.setIsheaderUser(false);
                        }
                        index++;
                    }
                    showUserList(data, roomId, true);
                }
            }
        });
    }

    /**
     * 按ID加载礼物
     */
    @Override
    public void loadGifts(int id) {
        // Fetches one gift pack by id. The gift info is stored in RoomManager before it is logged
        // and shown, so it is kept even when no view is set.
        execInternal(new Exec<RoomGiftPackInfo>(false) {
            @Override
            protected RoomGiftPackInfo compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/common/commonApi/GetGiftById");
                builder.param("id", id);
                return builder.build(RoomGiftPackInfo.class).execute();
            }

            @Override
            protected void onResult(RoomGiftPackInfo result) {
                RoomManager.getInstance().setGiftInfo(result.getGift_info());
                LogUtil.debug("room_dev", result.getGift_info().toString());
                if (view != null) {
                    view.showGift(result.getGift_info());
                }
            }
        });
    }

    @Override
    void releaseResources() {
        // Sends a leave notice only when a room is current. The notice variant is a random value
        // from 0 to 5, and the same value goes to RoomMessageManager on success, so both agree on
        // which variant was sent.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo == null) {
            return;
        }
        // RoomUser for the local user, sent as the notice's author.
        RoomUser from = RoomManager.getInstance().buildSelfRoomUser();
        Random random = new Random();
        int leaveMsgType = random.nextInt(6);
        messageSender.sendLeaveMessage(roomInfo.getRongyunId(), roomInfo.getRoomId(), from, leaveMsgType, new IRongCallback.ISendMessageCallback() {

            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {
                // On success the sent content is wrapped as a type 5 room message, appended to
                // RoomManager and posted on EventBus, and the count-down is cancelled. Failures
                // only show a network error toast.
                RoomMessageEvent event = new RoomMessageEvent();
                RoomMessage roomMessage = new RoomMessage();
                roomMessage.setType(5);
                roomMessage.setContent(message.getContent());
                event.setMessage(roomMessage);
                RoomManager.getInstance().appendMessage(roomMessage);
                EventBus.getDefault().post(event);
                RoomManager.getInstance().cancelCountDown();
                RoomUser from = RoomManager.getInstance().buildSelfRoomUser();
                RoomMessageManager.getInstance().onLeaveMessage(from, leaveMsgType);
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                CommonToast.show(KlCore.getContext().getString(R.string.network_error));
            }
        });
    }

    @Override
    public void refreshGifts() {
        // Refreshes VIP data through VipManager; no result is used.
        execInternal(new Exec<Object>(false) {
            @Override
            protected Object compute() throws Exception {
                VipManager.Companion.getInstance().refresh();
                return null;
            }

            @Override
            protected void onResult(Object result) {
            }
        });
    }

    /**
     * 重新加载房间用户列表
     *
     * @param roomId 房间ID
     */
    @Override
    public void inviteUser(long roomId) {
        // Starts the online list from scratch: the cursor goes to 0 and inviteMode is switched
        // off, so the first page opens a new dialog.
        lastScore = 0;
        inviteMode = false;
        loadRoomUsers(roomId);
    }

    @Override
    public void loadVipInfo() {
        // Fetches VIP info and hands it to the view when one is set.
        execInternal(new Exec<VipManager.VipInfo>(false) {
            @Override
            protected VipManager.VipInfo compute() throws Exception {
                return VipManager.Companion.getInstance().fetchVipInfo();
            }

            @Override
            protected void onResult(VipManager.VipInfo result) {
                if (RoomPresenter.this.view != null) {
                    RoomPresenter.this.view.showVipInfo(result);
                }
            }
        });
    }

    /**
     * 加载房间横幅信息
     */
    @Override
    public void loadSeats() {
        // Fetches voice room banner info from RoomManager and shows it on the view when one is
        // set.
        execInternal(new Exec<VoiceRoomBannerInfo>(false) {
            @Override
            protected VoiceRoomBannerInfo compute() throws Exception {
                return RoomManager.getInstance().fetchVoiceBanners();
            }

            @Override
            protected void onResult(VoiceRoomBannerInfo result) {
                if (RoomPresenter.this.view != null) {
                    RoomPresenter.this.view.showBanner(result);
                }
            }
        });
    }

    /**
     * 转盘游戏：房主开启，其他人申请
     */
    @Override
    public void loadAdventure() {
        // The owner creates a wheel game and anyone else applies to one; with no current room,
        // compute returns null. The confirmation toast is shown only to non-owners and only when a
        // response came back.
        doExecWithStack(new Exec<BaseResponse>() {
            @Override
            protected BaseResponse compute() throws Exception {
                RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    if (RoomManager.getInstance().isRoomOwner()) {
                        //如果是房主
                        return WheelGameManager.getInstance().createGame(roomInfo.getRoomId());
                    }
                    return WheelGameManager.getInstance().applyGame(roomInfo.getRoomId());
                }
                return null;
            }

            @Override
            protected void onResult(BaseResponse result) {
                if (result != null && RoomManager.getInstance().getRoomInfo() != null && !RoomManager.getInstance().isRoomOwner()) {
                    CommonToast.show(KlCore.getContext().getString(R.string.already_sent_apply));
                }
            }
        });
    }

    @Override
    public void exitRoom(long roomId) {
        // Same flow as blockUser. The room is captured now and left through leaveRoomSync, then
        // the view receives onRoomClosed; failures also go to handleRoomException.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        execInternal(new Exec<Object>(true) {
            @Override
            protected Object compute() throws Exception {
                return RoomManager.getInstance().leaveRoomSync(roomInfo);
            }

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected void onResult(Object result) {
                if (view != null) {
                    view.onRoomClosed();
                }
            }
        });
    }

    @Override
    public void saveRoomInfo(RoomInfo roomInfo) {
        // Passes the given room to RoomManager.updateMicState; nothing happens on completion.
        execInternal(new Exec<Object>() {
            @Override
            protected Object compute() throws Exception {
                RoomManager.getInstance().updateMicState(roomInfo);
                return null;
            }

            @Override
            protected void onResult(Object result) {
            }
        });
    }

    @Override
    public void switchSeat(long roomId, int seatIndex) {
        // Calls RoomManager.refuseSit with the room and seat; only failures are handled.
        execInternal(new Exec<Boolean>(false) {
            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected Boolean compute() throws Exception {
                return RoomManager.getInstance().refuseSit(roomId, seatIndex);
            }

            @Override
            protected void onResult(Boolean result) {
            }
        });
    }

    /**
     * 点击麦位：有人时查看用户，房主弹出锁定/解锁菜单，其他人申请上麦
     */
    @Override
    public void onSeatClick(View seatView, int seatIndex, long roomId) {
        // For an empty seat, the owner sees the invite/lock popup when isSeatBlocked is true and
        // the unlock popup otherwise. Anyone else is offered a confirm dialog only if the seat is
        // available and they are not already seated. For an occupied seat, the holder's details
        // are loaded.
        if (!RoomManager.getInstance().isSeatOccupied(seatIndex)) {
            if (RoomManager.getInstance().isRoomOwner()) {
                if (RoomManager.getInstance().isSeatBlocked(seatIndex)) {
                    showSeatInvitePopup(seatView, seatIndex);
                } else {
                    showSeatUnlockPopup(seatView, seatIndex);
                }
            } else if (RoomManager.getInstance().isSeatAvailable(seatIndex) && !RoomManager.getInstance().isSelfOnSeat()) {
                TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
                builder.setContent(KlCore.getContext().getString(R.string.apply_seat));
                builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
                    @Override
                    public boolean onClick(@NonNull TipsDialog tipsDialog, View clickedView) {
                        // After confirmation the microphone permission group is requested. Once it
                        // is granted, apply mode 1 sends an apply request through changeSeatState
                        // and any other mode takes the seat directly through takeSeat; a denial
                        // does nothing. The apply mode is read from the current room at grant
                        // time, not when the dialog opened.
                        PermissionHelper helper = new PermissionHelper((Activity) RoomPresenter.this.getContext2());
                        helper.setOnGrantedListener(permission -> {
                            if (RoomManager.getInstance().getRoomInfo().getApplyMode() == 1) {
                                RoomPresenter.this.changeSeatState(seatIndex);
                            } else {
                                RoomPresenter.this.takeSeat(seatIndex);
                            }
                        });
                        helper.setDeniedListener((permission, message, code) -> {
                        });
                        helper.request("android.permission-group.MICROPHONE");
                        return false;
                    }
                });
                Dialog dialog = builder.build(getContext2());
                // On API level 26 and above, the dialog window's type is set before the dialog is
                // shown.
                if (Build.VERSION.SDK_INT >= 26) {
                    dialog.getWindow().setType(1);
                }
                dialog.show();
            }
        } else {
            openSeatUser(seatIndex);
        }
    }

    @Override
    public void sendComboGift() {
        doExecWithStack(new Exec<BaseResponse>(false) {
            // reportError does not call super. It posts a recharge event for that code and shows
            // the error message as a toast in every case.
            @Override
            protected void reportError(@NotNull LocaleException t) {
                // 6000 表示需要充值
                if (t.getCode() == 6000) {
                    EventBus.getDefault().post(new NeedRechargeEvent());
                }
                CommonToast.show(t.getMessage());
            }

            @Override
            protected BaseResponse compute() throws Exception {
                return RoomGiftSendManager.getInstance().sendGift();
            }

            @Override
            protected void onResult(BaseResponse result) {
                // Whatever the result, any active combo is finished first. The view then shows
                // game status true when a response arrived and false when compute returned null.
                ComboGift gift = RoomGiftSendManager.getInstance().getComboGift();
                if (gift != null) {
                    RoomGiftSendManager.getInstance().finishCombo(gift);
                }
                if (isViewAttached()) {
                    if (result != null) {
                        view.showGameStatus(true);
                    } else {
                        view.showGameStatus(false);
                    }
                }
            }
        });
    }

    @Override
    void sendTextMessage(String content) {

        // Nothing is sent when no room is current.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo == null) {
            return;
        }

        RoomUser from = RoomManager.getInstance().buildSelfRoomUser();
        // The send uses the current room's Rong id and room id, with a RoomUser built for the
        // local user as author.
        messageSender.sendTextMessage(roomInfo.getRongyunId(), roomInfo.getRoomId(), from, content, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {
                // A successful send becomes a type 0 room message carrying both the typed text and
                // the sent content. It is appended to RoomManager and posted on EventBus, and the
                // count-down is cancelled.
                RoomMessageEvent event = new RoomMessageEvent();
                RoomMessage roomMessage = new RoomMessage();
                roomMessage.setType(0);
                roomMessage.setTextContent(content);
                roomMessage.setContent(message.getContent());
                event.setMessage(roomMessage);
                RoomManager.getInstance().appendMessage(roomMessage);
                EventBus.getDefault().post(event);
                RoomManager.getInstance().cancelCountDown();
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                CommonToast.show(KlCore.getContext().getString(R.string.network_error));
            }
        });
    }

    @Override
    void initRoom() {
        // Sends a join notice when a room is current. The variant is random from 0 to 2 and is
        // reused for RoomMessageManager.onJoinMessage after success.
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo == null) {
            return;
        }

        RoomUser from = RoomManager.getInstance().buildSelfRoomUser();
        Random random = new Random();
        int joinMsgType = random.nextInt(3);
        messageSender.sendJoinMessage(roomInfo.getRongyunId(), roomInfo.getRoomId(), from, joinMsgType, new IRongCallback.ISendMessageCallback() {

            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {
                // Success yields a type 6 room message, appended and posted like the leave and
                // text paths; the self user is rebuilt here rather than reusing the one that was
                // sent.
                RoomMessageEvent event = new RoomMessageEvent();
                RoomMessage roomMessage = new RoomMessage();
                roomMessage.setType(6);
                roomMessage.setContent(message.getContent());
                event.setMessage(roomMessage);
                RoomManager.getInstance().appendMessage(roomMessage);
                EventBus.getDefault().post(event);
                RoomManager.getInstance().cancelCountDown();
                RoomUser from = RoomManager.getInstance().buildSelfRoomUser();
                RoomMessageManager.getInstance().onJoinMessage(from, joinMsgType);
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                CommonToast.show(KlCore.getContext().getString(R.string.network_error));
            }
        });
    }

    @Override
    public void showUserCard(UserBase base) {
        // Opens a user's card by loading the full user through requestSeat.
        requestSeat(base.getUserId());
    }

    @Override
    public void addFriend(User user) {
        // A null user is ignored. For a seated user, the RoomUser is refreshed from the loaded
        // record and the dialog opens only if that update returns a user. An unseated user gets a
        // new SeatInfo with -1 as its first argument, wrapping RoomUser.fromUser.
        if (user == null) {
            return;
        }
        SeatInfo seat = RoomManager.getInstance().findSeatOfUser(user.getUserId());
        if (seat != null) {
            RoomUser roomUser = RoomManager.getInstance().updateRoomUserFromUser(user);
            if (roomUser != null) {
                showSeatUserDetail(seat);
            }
        } else {
            RoomUser roomUser = RoomUser.fromUser(user);
            showSeatUserDetail(new SeatInfo(-1, 0, 0, 0, roomUser));
        }
    }

    /**
     * 重新获取房间信息
     *
     * @param roomId 房间ID
     */
    @Override
    public void lockSeat(long roomId) {
        // Re-fetches the room from the server. A non-null room updates RoomManager; a null one
        // makes RoomManager close the room.
        execInternal(new Exec<RoomInfo>(false) {

            @Override
            protected void reportError(@NotNull LocaleException t) {
                super.reportError(t);
                RoomManager.getInstance().handleRoomException(t);
            }

            @Override
            protected RoomInfo compute() throws Exception {
                return RoomManager.getInstance().fetchRoomInfo(roomId);
            }

            @Override
            protected void onResult(RoomInfo result) {
                if (result != null) {
                    RoomManager.getInstance().updateRoomInfoFromServer(result);
                } else {
                    RoomManager.getInstance().closeRoom();
                }
            }
        });
    }
}
