/*
 * Tracks this client's side of a one-host, one-guest live room as a process-wide singleton. A host
 * creates the room, a guest applies and waits, the guest is admitted, and either side leaves or is
 * forced out. Each flow makes blocking REST calls, joins or quits the IM room and the
 * VoiceEngineManager channel, then updates the shared flags isOwner, inRoom, isOnStage and
 * isApplying, which the is* queries combine into role states. Results reach the UI as
 * NightClubEvent posts on the default EventBus, told apart by an integer type. The async wrappers
 * run the blocking calls in RxTools2Kt.exec's doInBackground and post events from its callbacks.
 */
package vchat.common.live;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.MD5;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.agora.AbsEngineRoomInfo;
import vchat.common.agora.VoiceEngineManager;
import vchat.common.entity.GiftBean;
import vchat.common.entity.NightClubConfig;
import vchat.common.entity.NightClubExtendTime;
import vchat.common.entity.NightClubRoomInfo;
import vchat.common.entity.RoomUser;
import vchat.common.entity.response.ApplyJoinRoomBean;
import vchat.common.entity.response.NightClubJoinResponse;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.NightClubEvent;
import vchat.common.greendao.im.room.ImNightClubCostBean;
import vchat.common.greendao.im.room.ImNightClubEnterBean;
import vchat.common.greendao.im.room.ImNightClubGiftBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.DownloadHelper;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.voice.manager.BaseRoomManager;

public class NightClubManager extends BaseRoomManager {

  /**
   * User a guest aimed the application at, or null when the join is not directed at anyone;
   * enterRoomById and leaveRoom send different parameters depending on whether it is set.
   */
  UserBase targetUser;
  /**
   * Current room; null means no room, and the leave methods return early on null. onGiftReceived,
   * onCostUpdate and extendTime dereference it without a check, so they need a room first.
   */
  NightClubRoomInfo roomInfo;
  NightClubConfig config;
  private UserBase joinedUser;
  /**
   * Only stored by setMode and read back by getMode; nothing here branches on it.
   */
  private int mode = 0;
  private int videoDuration;
  /**
   * Holds the remote video URL until downloadAndEnter swaps in the local cache path before
   * handleEnter.
   */
  private String videoUrl;
  private boolean isOwner = false;
  private boolean isApplying = false;
  private boolean inRoom = false;
  private boolean isOnStage = false;
  /**
   * Time downloadAndEnter started. Zero means that entry was abandoned: applyJoin and the reset
   * methods zero it, and the download callbacks check for zero before entering.
   */
  private long startTime;

  /**
   * Posts a type 7 event one second later on handler, so subscribers hear of the leave after the
   * state reset that precedes each call.
   */
  private void postLeaveEvent() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        NightClubEvent event = new NightClubEvent();
        event.setType(7);
        EventBus.getDefault().post(event);
      }
    }, 1000);
  }

  /**
   * Lighter reset than resetAll: roomInfo, targetUser, videoUrl and isOwner are kept, the guest
   * and stage fields are cleared, and inRoom is set to true.
   */
  private void resetState() {
    joinedUser = null;
    inRoom = true;
    isOnStage = false;
    isApplying = false;
    startTime = 0;
  }

  /**
   * Order matters: setCreatorInfo replaces roomInfo with a fresh object holding only the creator,
   * and onEnterComplete then sets the flags and opens the live page.
   */
  private void handleEnter(ImNightClubEnterBean bean) {
    setVideoDuration(bean.getVideo_duration());
    setVideoUrl(bean.getVideo_url());
    setCreatorInfo(bean.getUser());
    onEnterComplete();
  }

  /**
   * Runs the blocking forceQuit off the calling thread, then posts a type 0 event carrying
   * joinedUser as read in onSuccess.
   */
  private void forceQuitAsync() {
    RxTools2Kt.exec(new IExec<Object>() {
      @Override
      public Object doInBackground() throws Exception {
        forceQuit();
        return null;
      }

      @Override
      public void onSuccess(Object o) {
        NightClubEvent event = new NightClubEvent();
        event.setType(0);
        event.setUser(joinedUser);
        EventBus.getDefault().post(event);
      }

      @Override
      public void onError(@NotNull LocaleException e) {

      }
    }, NightClubManager.class);
  }

  /**
   * Holder idiom: the instance is created when HOLDER is first loaded, which the JVM makes lazy
   * and thread-safe.
   */
  public static NightClubManager getInstance() {
    return HOLDER.instance;
  }

  public UserBase getJoinedUser() {
    return joinedUser;
  }

  public String getVideoUrl() {
    return videoUrl;
  }

  /**
   * The owner is marked off stage and a guest on stage, then the router opens "/video/club". After
   * this, an owner satisfies isOwnerPaused and a guest satisfies isGuestOnStage.
   */
  public void navigateToLive() {
    if (isOwner) {
      isOnStage = false;
    } else {
      isOnStage = true;
    }
    inRoom = true;
    LogUtil.info("kevin_nightclub", "去直播间了");
    ARouter.getInstance().build("/video/club").navigation();
  }

  /**
   * Same flag changes as navigateToLive without opening the page, for when the live page is
   * already showing.
   */
  public void markLiveEntered() {
    if (isOwner) {
      isOnStage = false;
    } else {
      isOnStage = true;
    }
    inRoom = true;
    LogUtil.info("kevin_nightclub", "去直播间了");
  }

  public void onRoomClosedByHost() {
    LogUtil.info("kevin_nightclub", "房主把房间关闭了");

    // Only a guest is forced out; for the owner this is just logged.
    if (!isOwner) {
      forceQuitAsync();
    }
  }

  /**
   * Blocking. Creates the room on the server, creates the IM room, joins the voice channel and
   * only then marks this client as owner. If IM room creation fails, throwStatusError is called
   * and false is returned, but roomInfo from the server stays assigned.
   */
  public boolean createRoom() {

    LogUtil.info("kevin_nightclub", "准备创建房间");

    RestClientBuilder builder = RestClient.builder();

    builder.url("/xchat/user/userApi/CreateNightClub");
    roomInfo = (NightClubRoomInfo) builder.build(NightClubRoomInfo.class).execute();

    // The creator is built locally from the logged-in user rather than read from the response.
    roomInfo.setCreator(toRoomUser(UserManager.getInstance().getUser()));

    RongyunStatus rongyunStatus = createRongyunRoom(roomInfo.getRyId());
    if (!rongyunStatus.isSuccess()) {
      throwStatusError(rongyunStatus);
      return false;
    }

    boolean mcnUser = UserManager.getInstance().getUser().isMcnUser();
    // The listener is only attached when joinChannel returns room info; with null there is no
    // callback for guests coming or going.
    AbsEngineRoomInfo engineRoomInfo = VoiceEngineManager.getInstance()
        .joinChannel(roomInfo.getAgoraToken(),
            roomInfo.getAgoraChannel(), false, mcnUser);
    if (engineRoomInfo != null) {
      engineRoomInfo.addListener(new AbsEngineRoomInfo.EngineRoomListener() {

        @Override
        public void onUserOn(long uid) {
          // A fetch happens only for a uid that is neither the current guest nor this user.
          // Example: with joinedUser id 42, uid 42 is ignored, and uid 77 triggers
          // fetchJoinUser(77).
          if (joinedUser == null
              || joinedUser.getUserId() != uid) {
            if (uid != UserManager.getInstance().getUser().userId) {
              fetchJoinUser(uid);
            }
          }
        }

        @Override
        public void onUserOff(long uid, boolean offline) {
          // The guest on stage left the channel: the room is free again.
          if (joinedUser != null && joinedUser.getUserId() == uid) {
            onUserLeft(joinedUser);
          }
        }

        @Override
        public void onExit(int status) {

        }

        @Override
        public void onJoinedSuccess(long uid) {

        }

        @Override
        public void onRemoteFrameStop(long uid) {

        }

        @Override
        public void onRemoteFrameRestart(long uid) {

        }

        @Override
        public void onAudioFirstFrame(long uid) {

        }
      });
    }

    // Set only after every step succeeded, so an earlier failure leaves the previous role in
    // place.
    isOwner = true;

    LogUtil.info("kevin_nightclub", "创建房间成功");

    return true;
  }

  /**
   * False unless both targetUser and roomInfo are known; then it compares the creator's id with
   * the target's id.
   */
  public boolean isTargetCreator() {
    return targetUser != null && roomInfo != null
        && roomInfo.getCreator().getUserId() == targetUser.getUserId();
  }

  /**
   * The four role queries combine isOwner with the shared flags. After navigateToLive an owner has
   * isOnStage false, so isOwnerPaused is the owner's usual state in the live page.
   */
  public boolean isOwnerOnStage() {
    return isOwner && inRoom && isOnStage;
  }

  public boolean isOwnerPaused() {
    return isOwner && inRoom && !isOnStage;
  }

  public boolean isInRoom() {
    return inRoom;
  }

  public boolean hasVideoUrl() {
    return !TextUtils.isEmpty(videoUrl);
  }

  public boolean isGuestOnStage() {
    return !isOwner && inRoom && isOnStage;
  }

  /**
   * Does not check inRoom; applyJoin sets isApplying, and entering or any reset clears it.
   */
  public boolean isGuestApplying() {
    return !isOwner && isApplying;
  }

  /**
   * Synchronized with the other leave methods so two leaves cannot interleave on the shared
   * fields. The owner closes the room and a guest quits it, adding target_id for a directed join.
   * After that the IM room is left. The voice channel is left and the state reset only if that IM
   * quit succeeds; otherwise throwStatusError is called and the state is kept.
   */
  public synchronized void leaveRoom() {

    if (roomInfo == null) {
      return;
    }

    LogUtil.info("kevin_nightclub", "准备离开房间");

    if (isOwner) {
      RestClientBuilder builder = RestClient.builder();

      builder.url("/xchat/user/userApi/CloseNightClub");
      builder.params("room_id", roomInfo.getRoomId());
      builder.build(BaseResponse.class).execute();
    } else {
      if (targetUser != null) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/user/userApi/QuitNightClub");
        builder.params("room_id", roomInfo.getRoomId());
        builder.params("target_id", targetUser.getUserId());
        builder.build(BaseResponse.class).execute();
      } else {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/user/userApi/QuitNightClub");
        builder.params("room_id", roomInfo.getRoomId());
        builder.build(BaseResponse.class).execute();
      }
    }

    RongyunStatus rongyunStatus = quitRongyunRoom(roomInfo.getRyId());
    if (rongyunStatus.isSuccess()) {
      VoiceEngineManager.getInstance().leaveChannel();
    } else {
      throwStatusError(rongyunStatus);
      return;
    }

    resetAll();

    postLeaveEvent();
    LogUtil.info("kevin_nightclub", "已离开");
  }

  /**
   * Events are posted only for the current room; gifts for another room id are dropped. The four
   * gift fields are copied into a new GiftBean and sent as type 3 with the sender and receiver.
   */
  public void onGiftReceived(ImNightClubGiftBean bean) {

    if (roomInfo.getRoomId() == bean.getRoom_id()) {
      NightClubEvent event = new NightClubEvent();
      GiftBean gift = new GiftBean();
      gift.setId(bean.getGift_info().getId());
      gift.setGitfName(bean.getGift_info().getGitfName());
      gift.setGiftPrice(bean.getGift_info().getGiftPrice());
      gift.setGiftUrl(bean.getGift_info().getGiftUrl());
      event.setGift(gift);
      event.setType(3);
      event.setFromUser(bean.getFrom_user());
      event.setToUser(bean.getTo_user());
      EventBus.getDefault().post(event);
    }
  }

  // 离开的同时要重置所有参数
  public synchronized void quitAfterVideo(int duration) {

    if (roomInfo == null) {
      return;
    }

    LogUtil.info("kevin_nightclub", "小视频播放完成离开");

    // REST errors are swallowed so the local reset and leave event always follow. The request
    // names the creator as fake_user_id and reports how long the video played. Neither the IM room
    // nor the voice channel is touched here.
    try {
      RestClientBuilder builder = RestClient.builder();
      builder.url("/xchat/user/userApi/QuitNightClub");
      builder.params("fake_user_id", roomInfo.getCreator().getUserId());
      builder.params("duration", duration);
      builder.build(BaseResponse.class).execute();
    } catch (Exception e) {
    }

    resetAll();
    postLeaveEvent();
  }

  /**
   * Full reset: every room field and flag is cleared except isOwner, which only createRoom and
   * applyJoin change.
   */
  public void resetAll() {
    roomInfo = null;
    joinedUser = null;
    targetUser = null;
    videoUrl = null;
    startTime = 0;
    resetFlags();
  }

  /**
   * Drops the room and its video but keeps joinedUser, isOwner, isOnStage and isApplying as they
   * were.
   */
  public void clearRoomInfo() {
    roomInfo = null;
    targetUser = null;
    inRoom = false;
    startTime = 0;
    videoUrl = null;
  }

  /**
   * Sends the same quit request as quitAfterVideo but calls resetState, so roomInfo, targetUser
   * and videoUrl survive the leave.
   */
  public synchronized void quitAfterVideoKeepState(int duration) {

    if (roomInfo == null) {
      return;
    }

    LogUtil.info("kevin_nightclub", "小视频播放完成离开");

    try {
      RestClientBuilder builder = RestClient.builder();
      builder.url("/xchat/user/userApi/QuitNightClub");
      builder.params("fake_user_id", roomInfo.getCreator().getUserId());
      builder.params("duration", duration);
      builder.build(BaseResponse.class).execute();
    } catch (Exception e) {
    }

    resetState();
    postLeaveEvent();
  }

  /**
   * Leaves the room while leaving the page open. The REST call's errors are swallowed and the IM
   * quit status is ignored, so the voice channel is always left. resetState keeps roomInfo, and no
   * leave event is posted.
   */
  public synchronized void leaveKeepingPage() {

    if (roomInfo == null) {
      return;
    }

    LogUtil.info("kevin_nightclub", "离开房间，并且保留页面");

    try {

      if (isOwner) {
        RestClientBuilder builder = RestClient.builder();

        builder.url("/xchat/user/userApi/CloseNightClub");
        builder.params("room_id", roomInfo.getRoomId());
        builder.build(BaseResponse.class).execute();
      } else {
        RestClientBuilder builder = RestClient.builder();

        builder.url("/xchat/user/userApi/QuitNightClub");
        builder.params("room_id", roomInfo.getRoomId());
        builder.build(BaseResponse.class).execute();
      }
    } catch (Exception e) {
    }

    quitRongyunRoom(roomInfo.getRyId());
    VoiceEngineManager.getInstance().leaveChannel();

    resetState();

    LogUtil.info("kevin_nightclub", "已离开");
  }

  /**
   * isOwner is not touched; a later createRoom or applyJoin sets it.
   */
  public void resetFlags() {
    inRoom = false;
    isOnStage = false;
    isApplying = false;
  }

  public void setTargetUser(UserBase targetUser) {
    this.targetUser = targetUser;
  }

  public void setMode(int classify) {
    mode = classify;
  }

  public void setVideoDuration(int videoDuration) {
    this.videoDuration = videoDuration;
  }

  public void setVideoUrl(String videoUrl) {
    this.videoUrl = videoUrl;
  }

  // 游客进入房间成功
  public void onEnterComplete() {
    // navigateToLive below recomputes isOnStage from isOwner, so the value set here holds only for
    // a guest.
    inRoom = true;
    isOnStage = true;
    isApplying = false;
    navigateToLive();
    NightClubEvent event = new NightClubEvent();
    // Room id 0 is sent here, whereas enterAfterQueue posts the real room id with the same type 6.
    event.setRoomId(0);
    event.setType(6);
    EventBus.getDefault().post(event);
  }

  /**
   * Blocking. A targetId of 0 means an undirected application, sent without target_id. The guest
   * flags are set only after the request returns, and startTime is zeroed so any earlier
   * downloadAndEnter will not enter.
   */
  public ApplyJoinRoomBean applyJoin(long targetId) {

    LogUtil.info("kevin_nightclub", "申请加入房间");

    ApplyJoinRoomBean bean;
    if (targetId == 0) {
      RestClientBuilder builder = RestClient.builder();
      builder.url("/xchat/user/userApi/ApplyJoinNightClub");
      bean = (ApplyJoinRoomBean) builder.build(ApplyJoinRoomBean.class).execute();
    } else {
      RestClientBuilder builder = RestClient.builder();
      builder.url("/xchat/user/userApi/ApplyJoinNightClub");
      builder.params("target_id", targetId);
      bean = (ApplyJoinRoomBean) builder.build(ApplyJoinRoomBean.class).execute();
    }

    isOwner = false;
    isApplying = true;
    startTime = 0;

    return bean;
  }

  /**
   * Makes no request and returns false unless a guest application is pending; on success
   * everything is reset with resetAll.
   */
  public boolean cancelGuestApply() {
    LogUtil.info("kevin_nightclub", "游客取消了");
    if (isGuestApplying()) {
      RestClientBuilder builder = RestClient.builder();
      builder.url("/xchat/user/userApi/QuitNightClub");
      builder.build(BaseResponse.class).execute();
      resetAll();
      return true;
    }
    return false;
  }

  /**
   * Same as cancelGuestApply but tells the server which target the application was aimed at.
   */
  public boolean cancelGuestApplyTo(long targetId) {
    LogUtil.info("kevin_nightclub", "游客取消了");
    if (isGuestApplying()) {
      RestClientBuilder builder = RestClient.builder();
      builder.url("/xchat/user/userApi/QuitNightClub");
      builder.params("target_id", targetId);
      builder.build(BaseResponse.class).execute();
      resetAll();
      return true;
    }
    return false;
  }

  /**
   * The event is posted even for this user's own id, but only another user is stored as
   * joinedUser.
   */
  public void onUserJoin(UserBase joiner) {
    if (joiner.getUserId() != UserManager.getInstance().getUser().userId) {
      joinedUser = joiner;
    }
    NightClubEvent event = new NightClubEvent();
    event.setType(1);
    event.setUser(joiner);
    EventBus.getDefault().post(event);
  }

  /**
   * Looks up the joined guest in the background. On error a bare RoomUser with only the uid and
   * join time 0 is still announced. On success the server's user is used, and nothing is posted if
   * the response or its user is null, which includes fetchJoinInfo returning null when there is no
   * room.
   */
  public void fetchJoinUser(final long uid) {
    RxTools2Kt.exec(new IExec<NightClubJoinResponse>() {

      @Override
      public void onError(@NotNull LocaleException e) {
        RoomUser roomUser = new RoomUser();
        roomUser.setUserId(uid);
        notifyUserJoined(roomUser, 0);
      }

      @Override
      public NightClubJoinResponse doInBackground() throws Exception {
        return fetchJoinInfo();
      }

      @Override
      public void onSuccess(NightClubJoinResponse response) {
        if (response != null && response.getUser() != null) {
          RoomUser roomUser = response.getUser();
          long joinTime = response.getJoinTime();
          notifyUserJoined(roomUser, joinTime);
        }
      }
    }, NightClubManager.class);
  }

  /**
   * True for any of the four role states; an owner or guest with inRoom false and no pending
   * application counts as outside.
   */
  public boolean isInAnyRoomState() {
    return isOwnerOnStage() || isOwnerPaused() || isGuestOnStage()
        || isGuestApplying();
  }

  public void notifyUserJoined(UserBase joiner, long joinTime) {
    if (joiner.getUserId() != UserManager.getInstance().getUser().userId) {
      joinedUser = joiner;
    }
    NightClubEvent event = new NightClubEvent();
    event.setType(1);
    event.setUser(joiner);
    event.setJoinTime(joinTime);
    EventBus.getDefault().post(event);
  }

  /**
   * Stamps startTime, then downloads the entry video in the background into the cache directory,
   * named by the MD5 of its URL. If startTime was zeroed during the download, the enter request is
   * skipped. The callbacks enter only while the application is still pending and startTime is
   * non-zero.
   */
  public void downloadAndEnter(final ImNightClubEnterBean enterBean) {
    startTime = System.currentTimeMillis();
    RxTools2Kt.exec(new IExec<String>() {

      @Override
      public void onError(@NotNull LocaleException e) {
        if (!isGuestApplying()) {
          return;
        }
        if (startTime == 0) {
          return;
        }
      }

      @Override
      public String doInBackground() throws Exception {
        long currentTime = System.currentTimeMillis();
        DownloadHelper manager = new DownloadHelper();
        File file = new File(KlCore.getContext().getCacheDir().getAbsolutePath(),
            MD5.encode(enterBean.getVideo_url()));
        LogUtil.debug("kevin_nightclub", "下载" + file);
        manager.download(enterBean.getVideo_url(), file);
        LogUtil.debug("kevin_nightclub", "下载成功 地址:" + file.getAbsolutePath());
        if (startTime == 0) {
          return file.getAbsolutePath();
        }
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/user/userApi/EnterNightClub");
        builder.params("fake_user_id", enterBean.getUser().getUserId());
        builder.build(NightClubRoomInfo.class).execute();
        long currentTime2 = System.currentTimeMillis();
        LogUtil.verbose("kevin_nightclub",
            " currentTime:" + currentTime2 + " startTime:" + currentTime);
        // wait until at least 5 seconds have passed since the download started
        while ((currentTime2 - currentTime) / 1000 < 5) {
          currentTime2 = System.currentTimeMillis();
          Thread.sleep(1000);
        }
        return file.getAbsolutePath();
      }

      @Override
      public void onSuccess(String path) {

        if (!isGuestApplying()) {
          return;
        }
        if (startTime == 0) {
          return;
        }

        // The entry bean now points at the local file, so getVideoUrl later returns the cached
        // path.
        enterBean.setVideoUrl(path);
        handleEnter(enterBean);
      }
    }, NightClubManager.class);
  }

  /**
   * joinedUser is cleared only when someone other than this user left; the type 2 event is posted
   * either way.
   */
  public void onUserLeft(UserBase userBase) {

    if (userBase.getUserId() != UserManager.getInstance().getUser().userId) {
      joinedUser = null;
    }

    NightClubEvent event = new NightClubEvent();
    event.setType(2);
    event.setUser(userBase);
    EventBus.getDefault().post(event);
  }

  public void enterAfterQueue(final int roomId) {

    // On success this opens the live page and posts type 6 with the admitted room id; errors are
    // ignored.
    RxTools2Kt.exec(new IExec<Object>() {

      @Override
      public Object doInBackground() throws Exception {
        return enterRoomById(roomId);
      }

      @Override
      public void onSuccess(Object o) {
        navigateToLive();
        NightClubEvent event = new NightClubEvent();
        event.setRoomId(roomId);
        event.setType(6);
        EventBus.getDefault().post(event);
      }

      @Override
      public void onError(@NotNull LocaleException e) {

      }
    }, NightClubManager.class);
  }

  /**
   * The server's NIGHT_CLUB_ACTION for a room: while applying it admits this guest to that room;
   * for the room this guest is in, it means the host closed it.
   */
  public void onRoomAction(long roomId) {
    if (isGuestApplying()) {
      enterAfterQueue((int) roomId);
    } else if (!isOwner && roomInfo != null && roomInfo.getRoomId() == roomId) {
      onRoomClosedByHost();
    }
  }

  /**
   * For the owner a kicked user is handled like a guest leaving; for a guest it means this user
   * was removed, so the room is force-quit.
   */
  public void onKickedOut(UserBase userBase) {
    if (isOwner) {
      LogUtil.info("kevin_nightclub", "游客被服务器踢了");
      onUserLeft(userBase);
    } else {
      LogUtil.info("kevin_nightclub", "我被服务器踢了");
      forceQuitAsync();
    }
  }

  public boolean enterRoomById(int roomId) {

    LogUtil.info("kevin_nightclub", "排队完成，加入房间：" + roomId);

    RestClientBuilder builder = RestClient.builder();
    builder.url("/xchat/user/userApi/EnterNightClub");
    builder.params("room_id", roomId);
    // Sends 1 when the application was directed at a user (targetUser set) and 0 otherwise.
    builder.params("is_directional", targetUser == null ? 0 : 1);

    roomInfo = (NightClubRoomInfo) builder.build(NightClubRoomInfo.class).execute();

    RongyunStatus rongyunStatus = joinRongyunRoom(roomInfo.getRyId());
    // If the join fails for a reason other than needing creation, no voice channel is joined and
    // the status error is raised without marking the user as in the room.
    if (rongyunStatus.isSuccess()) {
      boolean mcnUser = UserManager.getInstance().getUser().isMcnUser();
      VoiceEngineManager.getInstance()
          .joinChannel(roomInfo.getAgoraToken(),
              roomInfo.getAgoraChannel(), false, mcnUser);// 加入声网
    } else if (rongyunStatus.needCreate()) {
      RongyunStatus status2 = createRongyunRoom(roomInfo.getRyId());
      if (status2.isSuccess()) {
        boolean mcnUser = UserManager.getInstance().getUser().isMcnUser();
        VoiceEngineManager.getInstance()
            .joinChannel(roomInfo.getAgoraToken(),
                roomInfo.getAgoraChannel(), false, mcnUser);// 加入声网
      } else {
        throwStatusError(status2);
        return false;
      }
    } else {
      throwStatusError(rongyunStatus);
      return false;
    }
    // Flags are set only after a voice join was requested; every failure path returns before this.
    inRoom = true;
    isOnStage = true;
    isApplying = false;
    return true;
  }

  public void onCostUpdate(ImNightClubCostBean bean) {

    // Like onGiftReceived, only the current room's updates are posted, as type 5 with the coin
    // amount and sender id.
    if (roomInfo.getRoomId() == bean.getRoom_id()) {
      NightClubEvent event = new NightClubEvent();
      event.setType(5);
      event.setCoin(bean.getX_coin());
      event.setFromUserId(bean.getFrom_user_id());
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Blocking. Asks the server to extend the current room, sending i as source, and returns the
   * parsed reply; roomInfo must be set.
   */
  public NightClubExtendTime extendTime(int i) {

    RestClientBuilder builder = RestClient.builder();
    builder.url("/xchat/user/userApi/ContinueNightClub");

    builder.params("room_id", roomInfo.getRoomId());
    builder.params("source", i);
    NightClubExtendTime time = (NightClubExtendTime) builder.build(NightClubExtendTime.class)
        .execute();
    return time;
  }

  /**
   * Discards any previous roomInfo; the new object has only the creator, so its other fields keep
   * their defaults.
   */
  public void setCreatorInfo(RoomUser creator) {
    roomInfo = new NightClubRoomInfo();
    roomInfo.setCreator(creator);
  }

  /**
   * Blocking. Returns null with no request when there is no room.
   */
  public NightClubJoinResponse fetchJoinInfo() {

    if (roomInfo != null) {
      RestClientBuilder builder = RestClient.builder();
      builder.params("room_id", roomInfo.getRoomId());
      builder.url("/xchat/user/userApi/GetNightClubJoinUserInfo");
      NightClubJoinResponse response = (NightClubJoinResponse) builder.build(NightClubJoinResponse.class)
          .execute();
      return response;
    } else {
      return null;
    }
  }

  /**
   * The IM quit result is not acted on; the voice channel is left and all state reset regardless,
   * then the leave event follows.
   */
  public synchronized void forceQuit() {

    if (roomInfo == null) {
      return;
    }

    LogUtil.info("kevin_nightclub", "被强制离开");

    if (roomInfo != null) {
      RongyunStatus status = quitRongyunRoom(roomInfo.getRyId());
      status.isSuccess();
    }
    VoiceEngineManager.getInstance().leaveChannel();
    resetAll();

    postLeaveEvent();
  }

  /**
   * Copies only id, nickname, avatar and ryId into a new RoomUser.
   */
  public RoomUser toRoomUser(UserInfo user) {
    RoomUser newUser = new RoomUser();
    newUser.setUserId(user.userId);
    newUser.setNickname(user.nickname);
    newUser.setAvatar(user.avatar);
    newUser.setRyId(user.ryId);
    return newUser;
  }

  public UserBase getTargetUser() {
    return targetUser;
  }

  public NightClubConfig getConfig() {
    return config;
  }

  public int getMode() {
    return mode;
  }

  /**
   * Blocking. Caches the fetched config so getConfig returns it afterwards; getConfig is null
   * until this runs.
   */
  public NightClubConfig fetchConfig() {
    RestClientBuilder builder = RestClient.builder();

    builder.url("/xchat/user/userApi/GetNightClubConfig");
    config = (NightClubConfig) builder.build(NightClubConfig.class).execute();
    return config;
  }

  public int getVideoDuration() {
    return videoDuration;
  }

  public NightClubRoomInfo getRoomInfo() {
    return roomInfo;
  }

  /**
   * Not loaded until getInstance first touches it, which makes the singleton lazy.
   */
  private static final class HOLDER {

    public static final NightClubManager instance = new NightClubManager();
  }
}
