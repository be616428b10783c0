/*
 * Builds chat message beans for text, gift, image, video, voice, call, game and log-monitor
 * content, and hands them to the RongyunUtily singleton for sending. Most send methods pair one
 * create method with one RongyunUtily send call. The image, video and gift sends also pass a
 * pre-handler from createPreHandler. That pre-handler runs prepareMediaFile on a background task
 * through RxTools2Kt.exec, then passes the bean on to the ActionResult whether processing
 * succeeded or failed. Recipient data is attached only when the target is a UserBase (private
 * beans) or a RoomUser (room and game beans); any other target is ignored. The class is a lazily
 * created singleton that keeps no other state.
 */
package vchat.common.im;

import android.net.Uri;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.kevin.core.utils.StringUtils;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.MessageContent;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImFreeGiftBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImLogMonitorMessageBean;
import vchat.common.greendao.im.ImMatchLikeBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.ImVoiceBean;
import vchat.common.greendao.im.MessageExtra;
import vchat.common.greendao.im.base.BaseMediaMessageBean;
import vchat.common.greendao.im.room.ImDiceGameBean;
import vchat.common.greendao.im.room.ImFingerGuessingGameBean;
import vchat.common.greendao.im.room.ImRoomTextBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.util.ImageUtil;

public class ImMessageUtily {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ImMessageUtily _instants;

    private ImMessageUtily() {
    }

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ImMessageUtily getInstance() {
        if (_instants == null) {
            _instants = new ImMessageUtily();
        }
        return _instants;
    }

    /**
     * 发送文本
     *
     * @param targetType
     * @param userId
     * @param content
     * @param callback
     */
    public void sendTextMessage(int targetType,Object target,String userId, String content, RongyunUtily.RongMessageCallback callback) {
        // Uses createPlainTextBean, which leaves free_message unset. sendFreeTextMessage differs
        // only in using createTextBean.
        ImTextBean bean = createPlainTextBean(content,target);
        RongyunUtily.getInstance().sendMessageByType(targetType,userId, bean, callback);
    }
    /**
     * 发送免费礼物
     *
     * @param conversationType
     * @param userId
     * @param imgUrl
     * @param effectUrl
     * @param callback
     */
    public void sendFreeGift(int conversationType, Object target, String userId, String imgUrl, String effectUrl, RongyunUtily.RongMessageCallback callback) {
        ImFreeGiftBean bean = createFreeGiftBean(imgUrl, effectUrl,target);
        RongyunUtily.getInstance().sendMessageByType(conversationType, userId, bean, callback);
    }

    /**
     * 发送语音
     *
     * @param targetType
     * @param userId
     * @param voicePath
     * @param duration
     * @param callback
     */
    public void sendVoiceMessage(int targetType, Object target, String userId, String voicePath, long duration, RongyunUtily.RongMessageCallback callback) {
        ImVoiceBean bean = createVoiceBean(voicePath, duration,target);
        RongyunUtily.getInstance().sendMessageByType(targetType, userId, bean, callback);
    }

    /**
     * 发送图片
     *
     * @param targetType
     * @param userId
     * @param imagePath
     * @param callback
     */
    public void sendImageMessage(int targetType, Object target, String userId, String imagePath, RongyunUtily.RongMessageCallback callback) {
        ImImageBean imageBean = createImageBean(imagePath,target);
        // null is passed for the extra argument. The pre-handler from createPreHandler processes
        // the image file before the send continues.
        RongyunUtily.getInstance().sendMessageWithPreHandler(targetType,userId, imageBean, null, callback, createPreHandler(imageBean));
    }

    /**
     * 发送预览发送图片
     *
     * @param targetType
     * @param userId
     * @param imageUrl
     * @param uri
     * @param callback
     */
    public void sendImageUrlMessage(int targetType, Object target, String userId, String imageUrl, String uri, RongyunUtily.RongMessageCallback callback) {
        ImImageBean bean = createImageUrlBean(imageUrl,uri,target);
        // createPreHandler still returns a handler for this ImImageBean. prepareMediaFile changes
        // the bean only when uri was set, which happens only for a non-empty uri argument.
        RongyunUtily.getInstance().sendMessageWithPreHandler(targetType,userId,bean, null, callback, createPreHandler(bean));
    }

    /**
     * 后台处理媒体文件后回调结果
     * @param bean
     */
    private void processMediaAsync(final BaseMediaMessageBean bean, final RongyunUtily.RongMessagePreHandler.ActionResult result) {

        // Runs prepareMediaFile in the background; on error the bean is delivered unprocessed, so the
        // send still completes with success or failure.
        RxTools2Kt.exec(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                // prepareMediaFile replaces bean.uri in place, so the bean passed on in onSuccess
                // carries the processed file.
                prepareMediaFile(bean);
                return null;
            }

            @Override
            public void onSuccess(Object o) {
                result.onResult(bean);
            }

            @Override
            public void onError(@NotNull LocaleException e) {
                result.onResult(bean);
            }

        }, ImMessageUtily.class);
    }

    /**
     * 发送视频
     *
     * @param targetType
     * @param userId
     * @param videoPath
     * @param thumbnailPath
     * @param duration
     * @param callback
     */
    public void sendVideoMessage(int targetType, Object target, String userId, String videoPath, String thumbnailPath, long duration, RongyunUtily.RongMessageCallback callback) {
        ImVideoBean videoBean = createVideoBean(videoPath, thumbnailPath, duration,target);
        // For a video bean, uri holds the thumbnail path. The pre-handler therefore processes the
        // thumbnail, not the video file.
        RongyunUtily.getInstance().sendMessageWithPreHandler(targetType, userId, videoBean, null, callback, createPreHandler(videoBean));
    }

    /**
     * 发送视频
     * @param targetType
     * @param userId
     * @param videoUrl
     * @param uri
     * @param duration
     * @param callback
     */
    public void sendVideoUrlMessage(int targetType, Object target, String userId, String videoUrl, String uri, long duration, RongyunUtily.RongMessageCallback callback) {
        ImVideoBean bean = createVideoUrlBean(videoUrl,uri,duration,target);
        // Both thumbnail and video are given as URIs. The thumbnail is processed only if
        // thumbnailUri was non-empty, because uri is otherwise left unset.
        RongyunUtily.getInstance().sendMessageWithPreHandler(targetType,userId,bean, null, callback, createPreHandler(bean));
    }

    /**
     * 发送Log监控消息
     *
     * @param targetId
     * @param uid
     * @param nickname
     * @param tag
     * @param value
     * @param callback
     */
    public void sendLogMonitorMessage(String targetId, long uid, String nickname, String tag, String value, IRongCallback.ISendMessageCallback callback) {
        ImLogMonitorMessageBean bean = createLogMonitorBean(uid, nickname, tag, value);
        // Unlike the other sends, this one uses sendPrivateMessageWithCallback with Rong's
        // ISendMessageCallback, passes two empty strings as extra arguments, and uses no
        // pre-handler.
        RongyunUtily.getInstance().sendPrivateMessageWithCallback(targetId, bean, "", "", callback);
    }

    public void sendRoomText(Object target,String userId, long room_id, String content, IRongCallback.ISendMessageCallback callback) {
        ImRoomTextBean bean = createRoomTextBean(content,target,room_id);
        // Room text goes through sendChatRoomMessage with userId as the destination. Sender data
        // is attached only if target is a RoomUser.
        RongyunUtily.getInstance().sendChatRoomMessage(userId, bean, "", "", callback);
    }

    /**
     * 发送自定义消息
     * @param targetType
     * @param userId
     * @param msg
     * @param callback
     */
    public void sendContentMessage(int targetType, String userId, MessageContent msg, RongyunUtily.RongMessageCallback callback) {
        // Sends any MessageContent as given, with no bean building and no pre-handler.
        RongyunUtily.getInstance().sendMessageByType(targetType, userId, msg, callback);
    }

    /**
     * 发送免费文本
     *
     * @param targetType
     * @param userId
     * @param content
     * @param callback
     */
    public void sendFreeTextMessage(int targetType,Object target,String userId, String content, RongyunUtily.RongMessageCallback callback) {
        // createTextBean sets free_message to 1, which is the only difference from
        // sendTextMessage.
        ImTextBean bean = createTextBean(content,target);
        RongyunUtily.getInstance().sendMessageByType(targetType,userId, bean, callback);
    }

    /**
     * 发送礼物
     *
     * @param targetType
     * @param userId
     * @param giftId
     * @param giftName
     * @param imgUrl
     * @param price
     * @param isEffect
     * @param effectUrl
     * @param callback
     */
    public void sendGiftMessage(int targetType, Object target,String userId, int giftId, String giftName, String imgUrl, int price, int isEffect, String effectUrl, RongyunUtily.RongMessageCallback callback) {
        ImGiftBean bean = createGiftBean(giftId,giftName,imgUrl,price,isEffect,effectUrl,target);
        // Gift beans get a pre-handler, so the gift image file named by imgUrl is processed before
        // sending.
        RongyunUtily.getInstance().sendMessageWithPreHandler(targetType, userId,bean,null,callback, createPreHandler(bean));
    }

    public void sendRoomGiftMessage(int targetType, Object target,String userId, int giftId, String giftName, String imgUrl, int price, int isEffect, String effectUrl, int from_room_type, int from_room_id, RongyunUtily.RongMessageCallback callback) {
        ImGiftBean bean = createRoomGiftBean(giftId,giftName,imgUrl,price,isEffect,effectUrl,target,from_room_type,from_room_id);
        // Same as sendGiftMessage, but the bean also records the room type and room id.
        RongyunUtily.getInstance().sendMessageWithPreHandler(targetType, userId,bean,null,callback, createPreHandler(bean));
    }

    /**
     * Runs ImageUtil.processImageFile on the file at bean.uri and replaces uri with a file URI of
     * the result. When uri is null the bean is left unchanged. This is blocking file work, so
     * processMediaAsync calls it off the caller's thread.
     */
    public void prepareMediaFile(BaseMediaMessageBean bean) {
        if (bean.uri != null) {
            File file = new File(bean.uri.getPath());
            file = ImageUtil.processImageFile(file);
            bean.uri = Uri.fromFile(file);
        }
    }

    /**
     * 创建呼叫消息
     * @param callType
     * @param target
     * @param channelId
     * @return
     */
    public ImCallMessageBean createCallMessage(ImCallMessageBean.CallType callType, Object target,String channelId) {
        // Sets all three enum fields of the call bean, so getEncodeObj and writeToParcel have
        // non-null codes to write. start_call_type starts equal to callType.
        ImCallMessageBean bean = new ImCallMessageBean();
        bean.callType = callType;
        if(target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }
        bean.channelId = channelId;
        bean.hang_up_type = ImCallMessageBean.HangUpType.USER_CLOSE;
        bean.start_call_type = callType;
        // Reads the current user from UserManager, so a user must be present when this runs.
        bean.start_user_id = UserManager.getInstance().getUser().userId;

        return bean;
    }

    /**
     * 创建呼叫消息
     * @param callType
     * @param baseBean
     * @return
     */
    public ImCallMessageBean createCallMessageForUser(ImCallMessageBean.CallType callType, UserBase baseBean) {
        // The raw channel id is "<myId>_<otherId>_<current millis>"; for example, users 12 and 34
        // give "12_34_" followed by the time in milliseconds. The result is passed through
        // StringUtils.encode before use.
        String channelId = UserManager.getInstance().getUser().userId + "_" + baseBean.getUserId() + "_" + System.currentTimeMillis();
        channelId = StringUtils.encode(channelId);
        return createCallMessage(callType,baseBean,channelId);
    }

    /**
     * from_user is set only when target is a RoomUser; otherwise the bean carries only the result
     * and room id.
     */
    public ImDiceGameBean createDiceGameBean(int result, Object target, long room_id) {
        ImDiceGameBean bean = new ImDiceGameBean();
        bean.setResult(result);
        bean.setRoom_id(room_id);
        if(target != null && target instanceof RoomUser) {
            bean.setFrom_user((RoomUser) target);
        }
        return bean;
    }

    public void sendDiceGame(Object target, String userId, long room_id, int result, IRongCallback.ISendMessageCallback callback) {
        ImDiceGameBean bean = createDiceGameBean(result, target,room_id);
        // Game results are sent as chat room messages, like room text, with no pre-handler.
        RongyunUtily.getInstance().sendChatRoomMessage(userId, bean, "", "", callback);
    }

    /**
     * Same shape as createDiceGameBean, but builds an ImFingerGuessingGameBean.
     */
    public ImFingerGuessingGameBean createFingerGuessingGameBean(int result, Object target, long room_id) {
        ImFingerGuessingGameBean bean = new ImFingerGuessingGameBean();
        bean.setResult(result);
        bean.setRoom_id(room_id);
        if(target != null && target instanceof RoomUser) {
            bean.setFrom_user((RoomUser) target);
        }
        return bean;
    }

    public void sendFingerGuessingGame(Object target, String userId, long room_id, int result, IRongCallback.ISendMessageCallback callback) {
        ImFingerGuessingGameBean bean = createFingerGuessingGameBean(result, target,room_id);
        RongyunUtily.getInstance().sendChatRoomMessage(userId, bean, "", "", callback);
    }

    public ImFreeGiftBean createFreeGiftBean(String imgUrl, String effectUrl, Object target) {
        ImFreeGiftBean bean = new ImFreeGiftBean();
        if(target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }
        bean.effectUrl = effectUrl;
        bean.image = imgUrl;
        return bean;
    }

    /**
     * Differs from createPlainTextBean only in setting free_message to 1.
     */
    public ImTextBean createTextBean(String content, Object target) {
        ImTextBean bean = new ImTextBean();
        bean.content = content;
        bean.free_message = 1;

        if(target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }
        return bean;
    }

    public ImGiftBean createGiftBean(int giftId, String giftName, String imgUrl, int price, int isEffect, String effectUrl, Object target) {
        ImGiftBean bean = new ImGiftBean();
        if(target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }
        bean.price = price;
        bean.giftId = giftId;
        bean.isEffect = isEffect;
        bean.effectUrl = effectUrl;
        bean.giftName = giftName;
        bean.uri = Uri.parse(imgUrl);
        bean.setLocalPath(Uri.parse("file://" + imgUrl));
        return bean;
    }

    /**
     * Same as createGiftBean, plus the source room type in from_type and the room id in
     * from_room_id.
     */
    public ImGiftBean createRoomGiftBean(int giftId, String giftName, String imgUrl, int price, int isEffect, String effectUrl, Object target, int from_room_type, int room_id) {
        ImGiftBean bean = new ImGiftBean();
        if(target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }
        bean.price = price;
        bean.giftId = giftId;
        bean.isEffect = isEffect;
        bean.effectUrl = effectUrl;
        bean.from_type = from_room_type;
        bean.from_room_id = room_id;
        bean.giftName = giftName;
        bean.uri = Uri.parse(imgUrl);
        bean.setLocalPath(Uri.parse("file://" + imgUrl));
        return bean;
    }

    public ImImageBean createImageBean(String path, Object target) {
        ImImageBean imageBean = new ImImageBean();
        if(target != null && target instanceof UserBase) {
            imageBean.sendToContact = (UserBase) target;
        }
        imageBean.size = FileUtils.getLength(new File(path));
        imageBean.uri = Uri.parse(path);
        imageBean.setLocalPath(Uri.parse("file://" + path));
        return imageBean;
    }
    /**
     * Neither size nor local path is set here; the image is described by imageUrl as the media
     * URL, plus an optional uri when one is given.
     */
    public ImImageBean createImageUrlBean(String imageUrl, String uri, Object target) {
        ImImageBean bean = new ImImageBean();
        if (target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }
        if (!TextUtils.isEmpty(uri)) {
            bean.uri = Uri.parse(uri);
        }
        bean.setMediaUrl(Uri.parse(imageUrl));
        return bean;
    }

    /**
     * Only copies the four values into the bean; no target is attached.
     */
    public ImLogMonitorMessageBean createLogMonitorBean(long uid, String nickname, String tag, String value) {
        ImLogMonitorMessageBean bean = new ImLogMonitorMessageBean();
        bean.setTag(tag);
        bean.setNickname(nickname);
        bean.setUid(uid);
        bean.setValue(value);
        return bean;
    }

    /**
     * Sets the recipient only for a UserBase target, then stores content.
     */
    public ImMatchLikeBean createMatchLikeBean(String content, Object target) {
        ImMatchLikeBean bean = new ImMatchLikeBean();
        if(target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }
        bean.content = content;
        return bean;
    }

    public ImRoomTextBean createRoomTextBean(String content, Object target, long room_id) {
        ImRoomTextBean bean = new ImRoomTextBean();
        bean.setContent(content);
        bean.setRoom_id(room_id);
        if (target != null && target instanceof RoomUser) {
            bean.setFrom_user((RoomUser) target);
        }
        return bean;
    }

    /**
     * Leaves free_message at its default, unlike createTextBean.
     */
    public ImTextBean createPlainTextBean(String content, Object target) {
        ImTextBean bean = new ImTextBean();
        bean.content = content;
        if(target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }
        return bean;
    }

    public ImVideoBean createVideoBean(String videoPath, String thumbnailPath, long duration, Object target) {
        File videoFile = new File(videoPath);
        ImVideoBean videoBean = new ImVideoBean();
        if(target != null && target instanceof UserBase) {
            videoBean.sendToContact = (UserBase) target;
        }
        videoBean.uri = Uri.parse(thumbnailPath);
        // The file name is the hash of the path plus ".mp4". The hash can be negative, giving
        // names such as "-123.mp4".
        videoBean.setName(videoPath.hashCode() + ".mp4");
        videoBean.setLocalPath(Uri.parse("file://" + videoPath));
        videoBean.size = FileUtils.getLength(videoFile);
        // The cast binds to duration before the division, turning milliseconds into whole seconds
        // rounded down, with a floor of 1. For example, 2500 gives 2 and 400 gives 0, which
        // becomes 1.
        videoBean.duration = Math.max((int) duration / 1000, 1);
        return videoBean;
    }

    public ImVideoBean createVideoUrlBean(String videoUrl, String thumbnailUri, long duration, Object target) {
        ImVideoBean bean = new ImVideoBean();
        if (target != null && target instanceof UserBase) {
            bean.sendToContact = (UserBase) target;
        }

        if (!TextUtils.isEmpty(thumbnailUri)) {
            bean.uri = Uri.parse(thumbnailUri);
        }
        bean.setMediaUrl(Uri.parse(videoUrl));

        // The same millisecond-to-second conversion as createVideoBean, with a minimum of 1.
        bean.duration = Math.max((int) duration / 1000, 1);
        return bean;
    }

    public ImVoiceBean createVoiceBean(String voicePath, long duration, Object target) {
        // Duration is converted to whole seconds with a minimum of 1, as for video. The third
        // constructor argument is an empty string.
        ImVoiceBean voiceBean = new ImVoiceBean(voicePath, Math.max((int) duration / 1000, 1), "");
        if(target != null && target instanceof UserBase) {
            voiceBean.sendToContact = (UserBase) target;
        }
        return voiceBean;
    }

    /**
     * Returns a handler only for image, video and gift beans; any other bean, such as a voice
     * bean, gets null. The returned lambda captures the bean, so the same object is processed and
     * then passed on.
     */
    public RongyunUtily.RongMessagePreHandler createPreHandler(BaseMediaMessageBean bean) {
        if (bean instanceof ImImageBean ||
                bean instanceof ImVideoBean ||
                bean instanceof ImGiftBean) {
            return (result) -> processMediaAsync(bean, result);
        }
        return null;
    }

    /**
     * Gives a pre-handler only when extra is null. When an extra is present it returns null, so no
     * media processing is set up.
     */
    public RongyunUtily.RongMessagePreHandler createPreHandlerIfNoExtra(BaseMediaMessageBean bean, MessageExtra extra) {
        if (extra == null) {
            return createPreHandler(bean);
        }
        return null;
    }
}
