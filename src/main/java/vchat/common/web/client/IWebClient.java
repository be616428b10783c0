/*
 * Callbacks that WebViewClientImpl fires on page load start, page load end and offline errors.
 */
package vchat.common.web.client;

public interface IWebClient {
    void showError();

    void onPageLoadEnd();

    void onPageLoadStart();
}
