/*
 * Builds and opens in-app deep links under a channel-specific scheme prefix, and holds one pending
 * link to inspect and open later. setPendingUrl stores the link; getPendingUid, getPendingType and
 * hasPendingMainPage read it; openPendingUrl or clearPendingUrl drop it. Links are opened as
 * ACTION_VIEW intents.
 */
package vchat.common.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import vchat.common.util.ChannelUtil;

public class SchemeManager {

    /**
     * Computed once when the class loads, so KlCore's context must be available the first time
     * SchemeManager is used.
     */
    public static final String schemePrefix = ChannelUtil.getScheme(KlCore.getContext()) ;
    private String pendingUrl = null;

    private static final class Holder {
        public final static SchemeManager instance = new SchemeManager();
    }

    public static SchemeManager getInstance() {
        return Holder.instance;
    }

    public boolean hasPendingMainPage() {
        // Uses a substring check, so a mainpage path anywhere in the stored text matches.
        return !TextUtils.isEmpty(pendingUrl) &&  pendingUrl.contains(schemePrefix + "/mainpage");
    }

    /**
     * Clears the pending link after openUrl returns, and also when it was empty, so it is opened
     * at most once.
     */
    public void openPendingUrl(Context parser) {
        if(!TextUtils.isEmpty(pendingUrl)){
            openUrl(parser,pendingUrl);
        }
        pendingUrl = null;
    }

    public void clearPendingUrl() {
        pendingUrl = null;
    }

    /**
     * Values are appended as given, without URL encoding; userId "42" gives the prefix followed by
     * /contactdetail?userId=42.
     */
    public String contactDetailUrl(String userId){
       return schemePrefix + "/contactdetail?userId=" + userId;
    }

    public String groupConversationUrl(String targetId){
        return schemePrefix + "/groupconversation?targetId=" + targetId;
    }

    /**
     * Also records from and inviteCode in InviteNewManager, so building the link alone stores the
     * invite data.
     */
    public String mainPageInviteUrl(String from, String inviteCode){
        InviteNewManager.Companion.setFrom(from);
        InviteNewManager.Companion.setInviteCode(inviteCode);
        return schemePrefix + "/mainpage?from=" + from + "&invite_code=" + inviteCode;
    }

    public String privateConversationUrl(String targetId){
        return schemePrefix + "/privateconversation?targetId=" + targetId;
    }

    /**
     * Returns 0 when nothing is pending or the uid parameter is absent or empty. A non-numeric uid
     * makes Long.parseLong throw NumberFormatException.
     */
    public long getPendingUid() {
        if(!TextUtils.isEmpty(pendingUrl)){
            Uri uri = Uri.parse(pendingUrl);
            String uid = uri.getQueryParameter("uid");
            if(TextUtils.isEmpty(uid)){
                return 0;
            }
            return Long.parseLong(uid);
        }
        return 0;
    }


    public String getQueryParam(Uri uri,String param){
        if(uri != null){
            return uri.getQueryParameter(param);
        }
        return null;
    }

    /**
     * Follows the same rules as getPendingUid, with Integer.valueOf throwing on a non-numeric
     * type.
     */
    public int getPendingType() {
        if(!TextUtils.isEmpty(pendingUrl)){
            Uri uri = Uri.parse(pendingUrl);
            String type = uri.getQueryParameter("type");
            if(TextUtils.isEmpty(type)){
                return 0;
            }
            return Integer.valueOf(type);
        }
        return 0;
    }


    /**
     * Only intents that have both an action and a scheme count; anything else returns null even
     * when data is set.
     */
    public Uri getIntentData(Intent intent){
        if(intent != null && intent.getAction() != null && intent.getScheme() != null){
            Uri uri = intent.getData();
            if(uri != null){
                return uri;
            }
        }
        return null;
    }

    public boolean isSchemeUrl(String url){
        return (!TextUtils.isEmpty(url) && url.contains(schemePrefix));
    }

    public void setPendingUrl(String pendingUrl) {
        LogUtil.info("jordan_scheme==",pendingUrl);
        this.pendingUrl = pendingUrl;
    }

    /**
     * Any exception from parsing or starting the activity, for example when nothing handles the
     * link, is caught and printed, so callers get no failure signal.
     */
    public void openUrl(Context context,String url){
        LogUtil.debug("alex_scheme","跳转："+url);
        try {
            Intent schemeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(schemeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
