/*
 * Handles native work requested by the page. createEvent turns an event name into a fresh Event
 * object, and onActivityResult turns the results of activities started for the page back into
 * JavaScript callbacks on the given WebDelegateImpl. The manager is a process-wide singleton with
 * no fields, created lazily by a holder class. Each createEvent call returns a new instance, so
 * events share no state through it. onActivityResult reports whether it recognised the request
 * code, so callers can fall back to other handling.
 */
package vchat.common.web.event;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.kevin.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.greendao.user.UserBg;
import vchat.common.picker.WebGalleryPickerActivity;
import vchat.common.web.fragment.WebDelegateImpl;
import vchat.common.web.view.WebActivity;
import vchat.common.webevent.BackUrlEvent;
import vchat.common.webevent.BannerAdEvent;
import vchat.common.webevent.CallNativeEvent;
import vchat.common.webevent.FinishWebPageEvent;
import vchat.common.webevent.GoConversationEvent;
import vchat.common.webevent.GooglePayEvent;
import vchat.common.webevent.HideTopBarEvent;
import vchat.common.webevent.IntertitialAdEvent;
import vchat.common.webevent.RecordEvent;
import vchat.common.webevent.RewardAdEvent;
import vchat.common.webevent.SaveFileEvent;
import vchat.common.webevent.ShareEvent;
import vchat.common.webevent.ShowTopBarEvent;
import vchat.common.webevent.VideoPlayerEvent;
import vchat.common.widget.CommonToast;

public class EventManager {

    /**
     * Holder is initialised on the first getInstance call, and class initialisation runs once, so
     * exactly one instance is created even when first calls race.
     */
    private static class Holder{
        private static final EventManager instance = new EventManager();
    }

    public static EventManager getInstance(){
        return Holder.instance;
    }

    private EventManager(){


    }

    /**
     * Matches eventName exactly and case-sensitively against EventType constant names: "SHARE"
     * gives a ShareEvent but "share" does not. eventName must not be null, since equals is called
     * on it.
     */
    public Event createEvent(@NonNull String eventName){
        Event event = null;
        if (eventName.equals(EventType.RECORD.name())){
            event = new RecordEvent();
        }else if (eventName.equals(EventType.SHARE.name())){
            event = new ShareEvent();
        } else if (eventName.equals(EventType.VIDEOPLAYER.name())) {
            event = new VideoPlayerEvent();
        } else if (eventName.equals(EventType.HIDE_TOPBAR.name())) {
            event = new HideTopBarEvent();
        } else if (eventName.equals(EventType.SHOW_TOPBAR.name())) {
            event = new ShowTopBarEvent();
        } else if (eventName.equals(EventType.FINSIH_PAGE.name())) {
            event = new FinishWebPageEvent();
        } else if (eventName.equals(EventType.BACK_URL.name())) {
            event = new BackUrlEvent();
        } else if (eventName.equals(EventType.GO_CONVERSATION.name())) {
            event = new GoConversationEvent();
        } else if (eventName.equals(EventType.GOOGLEPAY.name())) {
            event = new GooglePayEvent();
        } else if (eventName.equals(EventType.REWARDAD.name())) {
            event = new RewardAdEvent();
        } else if (eventName.equals(EventType.BANNERAD.name())) {
            event = new BannerAdEvent();
        } else if (eventName.equals(EventType.INTERSTITIALAD.name())) {
            event = new IntertitialAdEvent();
        } else if (eventName.equals(EventType.CALLNATIVE.name())){
            event = new CallNativeEvent();
        } else if (eventName.equals(EventType.SAVE_FILE.name())){
            event = new SaveFileEvent();
        }

        // Unknown names fall back to UndefineEvent, so callers never receive null.
        if (null == event){
            event = new UndefineEvent();
        }

        return event;
    }
    /**
     * Returns true when requestCode is 4132, 10001, 10002, 10003 or 10004, whatever the result
     * code, and false for any other code. callJsFunction throws if the delegate's WebView is
     * already gone, while callJsFunctionWithArgs quietly does nothing.
     */
    public boolean onActivityResult(WebDelegateImpl webDelegate, int requestCode, int resultCode, @Nullable Intent data) {
        boolean b = true;
        if (requestCode == 4132) {
            // For this code the only effect is a toast on a non-OK result; nothing is sent to the
            // page.
            if (resultCode != Activity.RESULT_OK) {
                CommonToast.show("Failed to share");
            }
        } else if (requestCode == 10002) {
            LogUtil.debug("app_web", "大拍摄器返回");
            if (resultCode == Activity.RESULT_OK) {
                String remote = data.getStringExtra("file_path");
                String loc = data.getStringExtra("local_file_path");
                int type = data.getIntExtra("file_type", 0);
                String thumb = data.getStringExtra("file_video_thumb");
                LogUtil.info("app_web", "视频地址：" + remote);
                // Example: file type 1 with paths a and b gives
                // {"remote":"a","loc":"b","type":"1",...}. The type is stored as a string, and
                // JSONObject.put leaves out any key whose extra is null.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("remote", remote);
                    jsonObject.put("loc", loc);
                    jsonObject.put("type", type + "");
                    jsonObject.put("videothumb", thumb);
                    webDelegate.callJsFunction("setCameraMatter", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Every failure path for this code, whether a JSON error or a non-OK result,
                    // sends setCameraMatter an empty string, so the page always gets an answer.
                    webDelegate.callJsFunction("setCameraMatter", "");
                }
            } else {
                webDelegate.callJsFunction("setCameraMatter", "");
            }
        } else if (requestCode == 10001) {
            LogUtil.debug("app_web", "分享返回");
            if (resultCode == Activity.RESULT_OK) {
                LogUtil.info("app_web", "成功分享");
                // The page's shareCallBack receives the text "true" or "false", not a boolean.
                webDelegate.callJsFunction("shareCallBack", "true");
            } else {
                LogUtil.info("app_web", "成享失败");
                webDelegate.callJsFunction("shareCallBack", "false");
            }
        } else if (requestCode == 10003) {
            if (resultCode == Activity.RESULT_OK) {
                String localPath = data.getStringExtra("local_file_path");
                String httpUrl = data.getStringExtra("remote_url");
                int tagId = data.getIntExtra("tag_id", 0);
                int audioDuration = data.getIntExtra("audio_duration", 0);
                int audioSize = data.getIntExtra("audio_size", 0);
                // Five positional string arguments. The ints are converted with String.valueOf and
                // default to 0 when absent. A non-OK result for this code sends no callback.
                webDelegate.callJsFunctionWithArgs("audioRecordCallback", localPath, httpUrl, String.valueOf(tagId), String.valueOf(audioDuration), String.valueOf(audioSize));
            }
        } else if (requestCode == 10004) {
            LogUtil.debug("app_web", "选择图片或视频后返回");
            if (resultCode == Activity.RESULT_OK) {
                UserBg userBg = WebGalleryPickerActivity.Companion.getUserBgFromIntent(data);

                if (null != userBg) {
                    final String realPath = userBg.getFile();
                    // Any non-zero media type collapses to 1, so the value passed on is 0 or 1.
                    final int type = userBg.getType() == 0 ? 0 : 1;

                    LogUtil.info("app_web", "type:" + type + "\nlocal path:" + realPath);

                    FragmentActivity activity = webDelegate.getActivity();
                    if (activity != null) {
                        // The upload starts only when the host is a WebActivity; with any other
                        // host, or none, nothing is sent to the page.
                        if (activity instanceof WebActivity) {
                            ((WebActivity) activity).requestMediaUpload(realPath, type);
                        }
                    }
                } else {
                    // A missing picked item and a non-OK result both answer the page with an empty
                    // mediaResSet.
                    webDelegate.callJsFunction("mediaResSet", "");
                }
            } else {
                webDelegate.callJsFunction("mediaResSet", "");
            }
        } else {
            // Unrecognised codes are left to the caller.
            b = false;
        }
        return b;
    }
}
