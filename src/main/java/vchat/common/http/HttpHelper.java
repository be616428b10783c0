package vchat.common.http;

import vchat.common.entity.response.UserInfo;
import vchat.common.manager.UserManager;

/**
 * What every request to the app's back end carries about the session.
 */
public class HttpHelper {

    /** The logged-in user's session token, or "" when nobody is logged in. */
    public static String getToken() {
        UserInfo user = UserManager.getInstance().getUser();
        // Gives "" instead of null, so the token can go into a request without a null check.
        return user == null || user.token == null ? "" : user.token;
    }
}
