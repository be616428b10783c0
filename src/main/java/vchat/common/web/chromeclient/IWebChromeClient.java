/*
 * Receives a page's title and load progress, forwarded by the chrome client.
 */
package vchat.common.web.chromeclient;

public interface IWebChromeClient {
    void onTitleReceived(String title);
    void onProgress(int newProgress);

}
