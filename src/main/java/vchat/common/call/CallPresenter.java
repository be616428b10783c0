/*
 * Places outgoing voice and video calls, and checks VIP balance before a live room is entered.
 * Entry methods store the peer, charge info, call type, callback, source and delay in fields. The
 * chain then runs checkCallEligibility, requestPermissionsAndCall, startCall, checkNetworkAndCall
 * and loadChargeThenCall, and for video also fetchCallInfoAndCall, before a dispatch method hands
 * a call message to CallManager. Network work runs through execInternal, with results handled in
 * onResult or reportError. Call entries set the VideoConflictManager suppressed flag, and the
 * branches that stop the chain or finish dispatch clear it.
 */
package vchat.common.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.annotations.SerializedName;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.permission.IPermissionAlwaysDenied;
import com.kevin.core.permission.IPermissionFailed;
import com.kevin.core.permission.IPermissionSuccess;
import com.kevin.core.permission.PermissionManager;
import com.kevin.core.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import vchat.common.R;
import vchat.common.entity.ChargeInfo;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.helper.PermissionHelper;
import vchat.common.im.ImMessageUtily;
import vchat.common.live.LiveShowManager;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.CountryManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VideoConflictManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;
import vchat.common.video.VideoMatchManager;
import vchat.common.widget.CommonToast;
import vchat.common.widget.dialog.CommonDialog;
import vchat.common.widget.dialog.DialogBtnListener;
import vchat.common.widget.dialog.TipsDialog;

/**
 * Holds one pending call at a time in its fields. A new entry call overwrites the earlier values,
 * and async callbacks read the fields when they run, not the values present when the request
 * began.
 */
public class CallPresenter extends CallContract.Presenter {

    /**
     * Peer being called. checkCallEligibility returns early when it is null or a system user, and
     * the charge-info and call-info requests send its ID as to_user_id.
     */
    UserBase user;
    /**
     * requestPermissionsAndCall and stopMatchingAndCall pass this field to startCall. When the
     * eligibility check fails, it is handed to view.onCallTypeChanged.
     */
    ImCallMessageBean.CallType callType;
    /**
     * Optional callback. Both dispatch methods invoke onCallStart before building the message and
     * skip it when it is null. callVideoDirect leaves the earlier value in place.
     */
    ICallAction callAction;
    /**
     * Callers may supply it, or callVideoByUid fetches it; its isVip flag is one way through
     * checkCallEligibility. loadChargeThenCall replaces it with a fresh result before dispatch.
     */
    ChargeInfo chargeInfo;
    //通话来源
    String callFrom;
    /**
     * Passed to startCallWithFreeMinutes. Only callVideoByUid sets a value other than 0. A value
     * above zero for a first-login user makes dispatchCall mark the message as new and attach a
     * country flag.
     */
    int delaySecond = 0;

    /**
     * Voice entry. An MCN user who has not yet confirmed the no-fee notice only sees that dialog.
     * A reported conflict ends the request before the suppressed flag is touched. Otherwise the
     * flag is set and state is stored before the eligibility check.
     */
    public void callVoice(final UserBase user, ChargeInfo chargeInfo, ICallAction callAction, String callFrom) {
        LogUtil.info("kevin_call", "callVoice call");
        if (isMcnFirstCall()) {
            LogUtil.info("kevin_call", "mcn first call");
            showMcnNoFeeDialog();
            return;
        }

        if (VideoConflictManager.Companion.getInstance().hasConflict()) {
            LogUtil.info("kevin_call", "callVoice busy,ignore");
            return;
        }
        // Set before the state is stored, so the rest of the chain runs with suppression on. The
        // exits further down the chain turn it off.
        VideoConflictManager.Companion.getInstance().setSuppressed(true);
        this.user = user;
        this.chargeInfo = chargeInfo;
        this.callType = ImCallMessageBean.CallType.CALL_VOICE;
        this.callAction = callAction;
        this.callFrom = callFrom;
        // Reset so that a delay left by an earlier callVideoByUid does not carry into this call.
        this.delaySecond = 0;
        checkCallEligibility();
    }

    /**
     * Same flow as callVoice but with CALL_VIDEO, which later routes through fetchCallInfoAndCall
     * so a configured video URL can be attached. The log reads user.getUserId() before any check,
     * so user must be non-null.
     */
    public void callVideo2(final UserBase user, ChargeInfo chargeInfo, ICallAction callAction, String callFrom) {
        LogUtil.info("kevin_call", "callVideo call ,uid:" + user.getUserId());
        if (isMcnFirstCall()) {
            LogUtil.info("kevin_call", "mcn first call");
            showMcnNoFeeDialog();
            return;
        }
        if (VideoConflictManager.Companion.getInstance().hasConflict()) {
            LogUtil.info("kevin_call", "callVideo busy,ignore");
            return;
        }
        VideoConflictManager.Companion.getInstance().setSuppressed(true);
        this.user = user;
        this.chargeInfo = chargeInfo;
        this.callType = ImCallMessageBean.CallType.CALL_VIDEO;
        this.callAction = callAction;
        this.callFrom = callFrom;
        this.delaySecond = 0;
        checkCallEligibility();
    }

    /**
     * Skips the MCN notice, the conflict check, setting the suppressed flag and
     * checkCallEligibility, and goes straight to permissions. chargeInfo is fetched again in
     * loadChargeThenCall, and callAction keeps whatever an earlier call stored.
     */
    public void callVideoDirect(final UserBase user, String callFrom) {
        this.user = user;
        this.callType = ImCallMessageBean.CallType.CALL_VIDEO;
        this.callFrom = callFrom;
        this.delaySecond = 0;
        requestPermissionsAndCall();
    }

    /**
     * The message uses the callFrom parameter passed here. delaySeconds is not read: delay_second
     * is fixed at 5, so the fake call rings at least 5 seconds.
     */
    public void callOutFakeVideo(final UserBase user, final String videoUrl, final int delaySeconds, final String callFrom) {
        LogUtil.info("kevin_call", "callOutFakeVideo call uid:" + user.getUserId());

        if (VideoConflictManager.Companion.getInstance().hasConflict()) {
            LogUtil.info("kevin_call", "callOutFakeVideo busy,ignore");
            return;
        }
        VideoConflictManager.Companion.getInstance().setSuppressed(true);

        // No eligibility, network or charge request runs here. Once permissions are granted and
        // the view is attached, the message goes straight to CallManager.startFreeCall with the
        // chargeInfo field as it stands.
        PermissionManager.requestPermissions(getContext(), new IPermissionSuccess() {
            @Override
            public void onSuccess() {
                if (isViewAttached()) {
                    ImCallMessageBean callMessage = ImMessageUtily.getInstance().createCallMessageForUser(ImCallMessageBean.CallType.CALL_VIDEO, user);
                    // dispatchCallWithInfo also sets close_second to Integer.MAX_VALUE when a
                    // video URL is attached.
                    callMessage.close_second = Integer.MAX_VALUE;
                    callMessage.video_url = videoUrl; // 视频地址
                    callMessage.call_from = callFrom;
                    callMessage.delay_second = 5;
                    CallManager.getInstance().startFreeCall(chargeInfo, callMessage, getContext());
                }
                // Cleared whether or not the view was still attached, since no later step on this
                // path clears it.
                VideoConflictManager.Companion.getInstance().setSuppressed(false);
            }
        }, new IPermissionFailed() {
                    @Override
                    public void onFailed(List<String> list) {
                        LogUtil.warn("kevin_call", "callOutFakeVideo 没给权限");
                        VideoConflictManager.Companion.getInstance().setSuppressed(false);
                    }
                }, new IPermissionAlwaysDenied() {
                    @Override
                    public boolean onAlwaysDenied() {
                        LogUtil.warn("kevin_call", "callOutFakeVideo onAlwaysDeniedShowSetting");
                        VideoConflictManager.Companion.getInstance().setSuppressed(false);
                        // The flag is cleared before the settings dialog, which shows only when
                        // the context is an Activity.
                        showPermissionSettingsDialog();
                        return true;
                    }
                }, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);


    }

    /**
     * Shown instead of placing a call. Confirming stores KEY_MCN_FIRST_CALL_FLAG in preferences
     * named by the current user's ID, so isMcnFirstCall turns false and the next attempt goes
     * ahead. No cancel button is shown.
     */
    private void showMcnNoFeeDialog() {
        TipsDialog.TipsDialogBuilder dialogBuilder = TipsDialog.builder();
        dialogBuilder.setTitle(R.string.mcn_no_fee_hint);
        dialogBuilder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
            @Override
            public boolean onClick(@NonNull TipsDialog dialog, View v) {
                SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId)).put("KEY_MCN_FIRST_CALL_FLAG", true);
                return false;
            }
        });
        dialogBuilder.setShowCancel(false);
        dialogBuilder.build(getContext()).show();
    }

    /**
     * Loads the peer's base info and charge info in compute, then stores them in fields in
     * onResult. For example, callVideoByUid(42, false, 3, null, src) stores delaySecond 3 and goes
     * straight to permissions, skipping the friendship and VIP checks. With checkFriend true, the
     * call goes through checkCallEligibility.
     */
    public void callVideoByUid(final long uid, final boolean checkFriend, final int delay, final ICallAction action, final String callFrom) {
        LogUtil.info("kevin_call", "callVideo(uid) call uid:" + uid);
        if (VideoConflictManager.Companion.getInstance().hasConflict()) {
            LogUtil.info("kevin_call", "callVideo busy,ignore");
            return;
        }
        VideoConflictManager.Companion.getInstance().setSuppressed(true);
        execInternal(new ExecPresenter.Exec<Pair<UserBase, ChargeInfo>>() {

            @Override
            protected Pair<UserBase, ChargeInfo> compute() throws Exception {
                UserBase userBase = ProviderFactory.getInstance().getUserProvider().getUserBase(uid);

                //充值信息
                Map<String, Object> para = new HashMap<>();
                para.put("to_user_id", uid);
                ChargeInfo chargeInfo = RestClient.builder()
                        .url("/xchat.paycenter/payCenterApi/getChargeInfoAndDiamond")
                        .params(para)
                        .build(ChargeInfo.class).execute();
                return new Pair<>(userBase, chargeInfo);
            }
            @Override
            protected void onResult(Pair<UserBase, ChargeInfo> pair) {
                LogUtil.info("kevin_call", "pair to call");
                CallPresenter.this.user = pair.first;
                CallPresenter.this.chargeInfo = pair.second;
                CallPresenter.this.callType = ImCallMessageBean.CallType.CALL_VIDEO;
                CallPresenter.this.callAction = action;
                CallPresenter.this.callFrom = callFrom;
                CallPresenter.this.delaySecond = delay;
                if (checkFriend) {
                    LogUtil.info("kevin_call", "check friendship");
                    checkCallEligibility();
                } else {
                    LogUtil.info("kevin_call", "check pirmission");
                    requestPermissionsAndCall();
                }
            }

            @Override
            protected void reportError(@NotNull LocaleException e) {
                super.reportError(e);
                // Either request failing lands here, and onResult never runs, so the flag must be
                // cleared in this handler.
                VideoConflictManager.Companion.getInstance().setSuppressed(false);
            }
        });
    }

    /**
     * True only for an MCN user whose per-user KEY_MCN_FIRST_CALL_FLAG is still false, which is
     * its default. The preferences are named by user ID, so each account on the device keeps its
     * own flag.
     */
    private boolean isMcnFirstCall() {
        boolean flag = UserManager.getInstance().getUser().isMcnUser();
        return !SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId))
                .getBoolean("KEY_MCN_FIRST_CALL_FLAG", false) && flag;
    }

    /**
     * Tests in order. A system or null peer aborts. A charge user, an MCN user, a friend of the
     * owner or a chargeInfo marked VIP goes on to permissions. Anything else, including a null
     * chargeInfo, clears the flag and reports callType through view.onCallTypeChanged instead of
     * calling.
     */
    private void checkCallEligibility() {
        // Both early returns clear the suppressed flag before returning.
        if (isSystemUser() || user == null) {
            VideoConflictManager.Companion.getInstance().setSuppressed(false);
            return;
        }

        if (UserManager.getInstance().getUser().isChargeUser()) {
            requestPermissionsAndCall();
            return;
        }
        if (UserManager.getInstance().getUser().isMcnUser()) {
            requestPermissionsAndCall();
            return;
        }

        if (user != null && user.isOwnerFriend()) {
            //可以直接通话
            requestPermissionsAndCall();
            return;
        }

        //检测vip
        if (this.chargeInfo != null && this.chargeInfo.isVip()) {
            requestPermissionsAndCall();
        } else {
            VideoConflictManager.Companion.getInstance().setSuppressed(false);
            view.onCallTypeChanged(callType);
        }
    }

    /**
     * Last gate before any charge request. With no connection, it shows a toast and stops. On
     * mobile data that is not yet allowed, it asks first. Otherwise it continues at once.
     */
    private void checkNetworkAndCall(final Activity context, final UserBase user, final ImCallMessageBean.CallType callType) {
        if (!NetworkUtils.isConnected()) {
            CommonToast.show(KlCore.getApplicationContext().getString(R.string.network_error));
            VideoConflictManager.Companion.getInstance().setSuppressed(false);
            return;
        }

        if (NetworkUtils.isMobileData() && !ConfigManager.getInstance().isMobileAllowed()) {
            // Confirming allows mobile data for good and places the call.
            final CommonDialog dialog = new CommonDialog(context);
            dialog.setTitle(KlCore.getApplicationContext().getString(R.string.core_hint));
            dialog.setContent(KlCore.getApplicationContext().getString(R.string.common_telecommunications_notify));
            dialog.setConfirmButton(null, new CommonDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Stored before dismissing, so later calls on mobile data skip this dialog.
                    ConfigManager.getInstance().allowMobileNetwork();
                    dialog.dismiss();
                    loadChargeThenCall(context, user, callType);
                }
            });

            dialog.setCancelButton(null, new CommonDialog.CancelListener() {
                @Override
                public void cancel() {
                    // Cancelling leaves mobile data disallowed and places no call, so the dialog
                    // appears again on the next attempt.
                    VideoConflictManager.Companion.getInstance().setSuppressed(false);
                }
            });
            dialog.show();

        } else {
            loadChargeThenCall(context, user, callType);
        }

    }

    /**
     * Fetches fresh charge info and stores it, replacing any value the caller supplied. The
     * request reads the user field, not the user parameter; on the internal path both are the same
     * object. Video calls then look for a configured video. Voice calls dispatch at once and clear
     * the flag, and a failed request clears it too.
     */
    private void loadChargeThenCall(final Activity context, final UserBase user, final ImCallMessageBean.CallType callType) {
        // 在有网络的情况下调用
        execInternal(new ExecPresenter.Exec<ChargeInfo>() {

            @Override
            protected ChargeInfo compute() throws Exception {
                //获取付费信息
                Map<String, Object> para = new HashMap<>();
                para.put("to_user_id", CallPresenter.this.user.getUserId());
                return RestClient.builder()
                        .url("/xchat.paycenter/payCenterApi/getChargeInfoAndDiamond")
                        .params(para)
                        .build(ChargeInfo.class)
                        .execute();
            }

            @Override
            protected void onResult(ChargeInfo charge) {
                CallPresenter.this.chargeInfo = charge;
                if (callType == ImCallMessageBean.CallType.CALL_VIDEO) {
                    //普通视频视频,检查是否有配置视频地址
                    fetchCallInfoAndCall(context, user, callType);
                } else {
                    dispatchCall(context, user, callType);
                    VideoConflictManager.Companion.getInstance().setSuppressed(false);
                }
            }

            @Override
            protected void reportError(@NotNull LocaleException e) {
                super.reportError(e);
                VideoConflictManager.Companion.getInstance().setSuppressed(false);
            }
        });
    }

    /**
     * 权限申请
     */
    private void requestPermissionsAndCall() {
        // Requests camera, storage and microphone together. With the view attached, a running
        // video match asks whether to stop it. An active live chat or an outgoing-call conflict
        // shows a toast. Otherwise startCall continues with the stored callType and user. Each
        // outcome that does not continue clears the suppressed flag.
        PermissionManager.requestPermissions(getContext(),
                new IPermissionSuccess() {
                    @Override
                    public void onSuccess() {
                        if (isViewAttached()) {
                            if (VideoMatchManager.getInstance().isMatching()) {
                                showVideoMatchingDialog();
                                // Cleared before the dialog even though confirming resumes the
                                // call through stopMatchingAndCall. From there, the network step
                                // and later steps clear it as they finish.
                                VideoConflictManager.Companion.getInstance().setSuppressed(false);
                            } else if (LiveShowManager.Companion.getInstance().isInChat()) {
                                CommonToast.show(KlCore.getApplicationContext().getString(R.string.need_to_exit_live));
                                VideoConflictManager.Companion.getInstance().setSuppressed(false);
                            } else if(VideoConflictManager.Companion.getInstance().hasCallOutConflict()) {
                                CommonToast.show(KlCore.getApplicationContext().getString(R.string.please_try_again_later));
                                VideoConflictManager.Companion.getInstance().setSuppressed(false);
                            } else{
                                startCall(getContext(), callType, user);
                            }
                        } else {
                            VideoConflictManager.Companion.getInstance().setSuppressed(false);
                        }

                    }
                }, new IPermissionFailed() {
                    @Override
                    public void onFailed(List<String> list) {
                        LogUtil.warn("kevin_call", "checkPremission，没给权限");
                        VideoConflictManager.Companion.getInstance().setSuppressed(false);
                    }
                }, new IPermissionAlwaysDenied() {
                    @Override
                    public boolean onAlwaysDenied() {
                        LogUtil.warn("kevin_call", "onAlwaysDeniedShowSetting");
                        VideoConflictManager.Companion.getInstance().setSuppressed(false);
                        showPermissionSettingsDialog();
                        return true;
                    }
                }, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Offers to leave video matching for this call. No cancel listener is set, so only the confirm
     * button leads to stopMatchingAndCall and a call.
     */
    private void showVideoMatchingDialog() {

        TipsDialog.TipsDialogBuilder dialogBuilder = TipsDialog.builder();
        dialogBuilder.setTitle("");
        // This title replaces the empty one set on the line above.
        dialogBuilder.setTitle(KlCore.getApplicationContext().getString(R.string.you_are_in_video_matching));

        dialogBuilder.setConfirmText(R.string.ok);
        dialogBuilder.setCancelText(R.string.no);
        dialogBuilder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
            @Override
            public boolean onClick(@NonNull TipsDialog dialog, View v) {
                stopMatchingAndCall();
                return false;
            }
        });

        dialogBuilder.build(getContext()).show();
    }

    /**
     * A peer counts as a system user when User.getSystemUserByUid finds an entry for its ID. A
     * null peer gives false here and is handled separately in checkCallEligibility.
     */
    private boolean isSystemUser() {
        return user != null && User.getSystemUserByUid(user.getUserId()) != null;
    }

    /**
     * Cancels matching inside compute, then starts the call in onResult with the stored callType
     * and user. The permission request is not repeated.
     */
    private void stopMatchingAndCall() {
        execInternal(new ExecPresenter.Exec<Object>(true) {

            @Override
            protected Object compute() throws Exception {
                VideoMatchManager.getInstance().cancelMatch();
                return null;
            }

            @Override
            protected void onResult(Object o) {
                startCall(getContext(), callType, user);
            }
        });

    }

    /**
     * Shows nothing unless getContext() is an Activity, because PermissionHelper is built from
     * one. The content lists the storage, camera and microphone permission names, and confirming
     * opens settings through the helper.
     */
    private void showPermissionSettingsDialog() {
        if (getContext() instanceof Activity) {
            final PermissionHelper helper = new PermissionHelper((Activity) getContext());
            TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
            builder.setTitle(R.string.common_permission_request_title);
            builder.setContent(helper.getPermissionNames(
                    Manifest.permission_group.STORAGE,
                    Manifest.permission_group.CAMERA,
                    Manifest.permission_group.MICROPHONE));
            builder.setConfirmText(R.string.common_confirm);
            builder.setShowCancel(true);
            builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
                @Override
                public boolean onClick(@NonNull TipsDialog dialog, View v) {
                    helper.openSettings(dialog);
                    return false;
                }
            });

            builder.setCancelListener(new DialogBtnListener<TipsDialog>() {
                @Override
                public boolean onClick(@NonNull TipsDialog dialog, View v) {
                    return false;
                }
            });
            TipsDialog dialog = builder.build(getContext());
            dialog.show();
        }
    }

    /**
     * Runs only for video calls, after charge info is loaded, and asks the server for call info
     * using the user field's ID. A non-empty videoUrl sends the call through dispatchCallWithInfo.
     * A null response or an empty URL falls back to dispatchCall. The flag is cleared after either
     * dispatch or on error.
     */
    private void fetchCallInfoAndCall(final Activity context, final UserBase user, final ImCallMessageBean.CallType callType) {
        execInternal(new ExecPresenter.Exec<CallInfo>() {
            @Override
            protected CallInfo compute() throws Exception {
                return RestClient.builder()
                        .url("/xchat.user/userApi/getCallInfo")
                        .param("to_user_id", CallPresenter.this.user.getUserId())
                        .build(CallInfo.class).execute();
            }

            @Override
            protected void onResult(CallInfo callInfo) {
                if (callInfo != null && !TextUtils.isEmpty(callInfo.videoUrl)) {
                    dispatchCallWithInfo(context, user, callType, callInfo);
                } else {
                    dispatchCall(context, user, callType);
                }
                VideoConflictManager.Companion.getInstance().setSuppressed(false);
            }

            @Override
            protected void reportError(@NotNull LocaleException e) {
                super.reportError(e);
                VideoConflictManager.Companion.getInstance().setSuppressed(false);
            }
        });

    }

    /**
     * 权限通过后才呼出
     *
     * @param context  context
     * @param user     对方user
     * @param callType 呼出类型
     */
    private void dispatchCall(Activity context, UserBase user, ImCallMessageBean.CallType callType) {
        // The message takes callFrom, delaySecond, chargeInfo and callAction from fields, not from
        // parameters; only context, user and callType come in as arguments.
        if (callAction != null) {
            callAction.onCallStart();
        }
        ImCallMessageBean callMessage = ImMessageUtily.getInstance().createCallMessageForUser(callType, user);
        callMessage.call_from = callFrom;

        // Only a delayed call for a first-login user gets is_show_new = 1 and a flag. For example,
        // delaySecond 3 with firstLogin 1 loads the register country list and copies the flag of
        // each country whose code equals the user's countryCode. The loop never breaks, so with
        // duplicate codes the last match wins. With delaySecond 0, the message is sent at once.
        if (delaySecond > 0 && UserManager.getInstance().getUser().firstLogin == 1) {
            callMessage.is_show_new = 1;
            // 按用户所在国家设置 flag
            execInternal(new ExecPresenter.Exec<List<CountryManager.Country>>(false) {
                @Override
                protected List<CountryManager.Country> compute() throws Exception {
                    return CountryManager.Companion.getInstance().getRegisterCountryList();
                }

                @Override
                protected void onResult(List<CountryManager.Country> countryList) {
                    if (countryList != null && countryList.size() > 0) {
                        for (int i = 0; i < countryList.size(); i++) {
                            CountryManager.Country country = countryList.get(i);
                            if (UserManager.getInstance().getUser().countryCode.equals(country.getCode())) {
                                callMessage.flag = country.getFlag();
                            }
                        }
                    }
                    CallManager.getInstance().startCallWithFreeMinutes(chargeInfo, callMessage, delaySecond, context);
                }

                @Override
                protected void reportError(@NotNull LocaleException e) {
                    // A failed country lookup still starts the call, only without a flag, and the
                    // error is not passed to super.reportError.
                    CallManager.getInstance().startCallWithFreeMinutes(chargeInfo, callMessage, delaySecond, context);
                }
            });
        } else {
            CallManager.getInstance().startCallWithFreeMinutes(chargeInfo, callMessage, delaySecond, context);
        }
    }

    /**
     * Used when the server has configured a video. The message gets that URL and the server's
     * delay_seconds and goes to CallManager.startCall, not startCallWithFreeMinutes, so
     * delaySecond plays no part on this path.
     */
    private void dispatchCallWithInfo(Activity context, UserBase user, ImCallMessageBean.CallType callType, CallInfo callInfo) {
        if (callAction != null) {
            callAction.onCallStart();
        }
        ImCallMessageBean callMessage = ImMessageUtily.getInstance().createCallMessageForUser(callType, user);
        callMessage.close_second = Integer.MAX_VALUE;
        callMessage.video_url = callInfo.videoUrl; // 视频地址
        callMessage.delay_second = callInfo.delaySeconds;
        callMessage.call_from = callFrom;
        CallManager.getInstance().startCall(chargeInfo, callMessage, context);
    }

    public void requestLiveVipCheck(final long roomId, final long needTime) {
        // Asks for the same four permissions as a call, then checks the VIP balance if the view is
        // still attached. A plain denial does nothing, and a permanent denial shows the settings
        // dialog. The suppressed flag is not touched on this path.
        PermissionManager.requestPermissions(getContext(),
                new IPermissionSuccess() {
                    @Override
                    public void onSuccess() {
                        if (isViewAttached()) {
                            checkVipBalance(roomId, needTime);
                        }
                    }
                }, new IPermissionFailed() {
                    @Override
                    public void onFailed(List<String> list) {
                    }
                }, new IPermissionAlwaysDenied() {
                    @Override
                    public boolean onAlwaysDenied() {
                        showPermissionSettingsDialog();
                        return true;
                    }
                }, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);

    }

    private void checkVipBalance(final long roomId, final long needTime) {
        // In compute, a balance of at least needTime prepares the room and yields (true, 0);
        // otherwise it yields (false, balance), using 0 when there is no VIP info. For example,
        // needTime 60 with balance 45 gives (false, 45), which reaches
        // view.onRemainingTimeChanged(45). A balance of 60 gives (true, 0), and enterRoom runs in
        // onResult.
        execInternal(new ExecPresenter.Exec<Pair<Boolean, Long>>() {
            @Override
            protected Pair<Boolean, Long> compute() throws Exception {
                VipManager.VipInfo vip = VipManager.Companion.getInstance().getVipInfo();

                if (vip != null && vip.getBalance() >= needTime) {
                    LiveShowManager.Companion.getInstance().prepareRoom(roomId);
                    return new Pair<>(true, 0L);
                }
                return new Pair<>(false, vip != null ? vip.getBalance() : 0L);
            }

            @Override
            protected void onResult(Pair<Boolean, Long> pair) {
                if (pair != null) {
                    if (pair.first) {
                        LiveShowManager.Companion.getInstance().enterRoom();
                    } else {
                        LogUtil.debug("kevin_liveroom", "show recharge dialog");
                        if (view != null)
                            view.onRemainingTimeChanged(pair.second);
                    }
                }
            }

            @Override
            protected void reportError(@NotNull LocaleException e) {
                super.reportError(e);
                // Code 2550 goes to view.onCallEnded, and 2551 or 2543 go to view.onCallStarted.
                // Other codes only go through super.reportError.
                if (e.getCode() == 2550) {
                    if (view != null)
                        view.onCallEnded();
                } else if (e.getCode() == 2551 || e.getCode() == 2543) {
                    if (view != null)
                        view.onCallStarted();
                }
            }
        });

    }

    /**
     * Public entry past the permission step. The Context is cast to Activity, so it must be one.
     * The network check, charge request, call info and dispatch follow.
     */
    public void startCall(Context context, ImCallMessageBean.CallType callType, UserBase user) {
        //检测网络
        checkNetworkAndCall((Activity) context, user, callType);
    }

    /**
     * Body of the getCallInfo response. fetchCallInfoAndCall treats an empty video_url as meaning
     * no video is configured.
     */
    public class CallInfo extends BaseResponse {
        @SerializedName("video_url")
        String videoUrl;

        @SerializedName("delay_seconds")
        int delaySeconds;
    }

    /**
     * Fired by both dispatch methods just before the call message is built and handed to
     * CallManager.
     */
    public interface ICallAction {
        void onCallStart();
    }
}
