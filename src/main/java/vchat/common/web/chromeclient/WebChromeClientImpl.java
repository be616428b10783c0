/*
 * Chrome client for the app's WebViews that handles file uploads, page permission prompts and
 * JavaScript alerts, and forwards titles and load progress. A file chooser request stores the
 * WebView's callback, asks for camera and storage permissions, then shows a dialog offering
 * gallery or camera. Each choice starts an activity with request code 100 or 101. The host must
 * pass activity results to handleActivityResult, which delivers the picked file as a file Uri. A
 * denial, a dismissal without a choice or a cancelled result answers the WebView with null.
 */
package vchat.common.web.chromeclient;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.launcher.ARouter;

import java.io.File;

import vchat.common.R;
import vchat.common.helper.PermissionHelper;
import vchat.common.picker.SingleImagePickerActivity;
import vchat.common.web.fragment.WebDelegate;
import vchat.common.widget.dialog.ImagePickDialog;

public class WebChromeClientImpl extends WebChromeClient  {
    WebDelegate delegate;
    /**
     * 0 means no picker has been started from the current dialog; openGallery sets 100 and
     * openCamera sets 101, the same codes handleActivityResult switches on.
     */
    private int pendingRequestCode = 0;
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending callback from onShowFileChooser; every path that answers it then sets it to null, so
     * it is answered at most once.
     */
    private ValueCallback<Uri[]> filePathsCallback;
    private Uri photoUri;
    IWebChromeClient chromeClientListener;

    public WebChromeClientImpl(WebDelegate delegate, IWebChromeClient chromeClientListener) {
        super();
        this.delegate = delegate;
        this.chromeClientListener = chromeClientListener;
    }

    /**
     * 权限被允许
     */
    private void onPermissionGranted(String granted) {
        showImagePickDialog();
    }

    /**
     * 权限被拒绝
     */
    private void onPermissionDenied(String permanentlyDeniedTitle, String permanentlyDeniedMsg, int permanentlyDeniedRequestCode) {
        cancelFileCallbacks();
    }

    /**
     * 跳到照相界面
     */
    private void openCamera() {
        // The code is set after navigation starts; the dialog's dismiss listener reads it to tell
        // a real choice from a plain dismissal.
        ARouter.getInstance().build("/camera/camera").navigation(delegate.getActivity(), 101);
        pendingRequestCode = 101;
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        FragmentActivity activity = delegate.getActivity();
        if (activity != null) {
            SingleImagePickerActivity.Companion.start(activity, 100);
        } else {
            // Without an activity nothing can be started, so the page is answered with null right
            // away. Setting the code afterward keeps the dismiss listener from cancelling a second
            // time.
            cancelFileCallbacks();
        }
        pendingRequestCode = 100;
    }

    public void showImagePickDialog() {
        // 先弹出窗口，选择图片 或者拍照
        ImagePickDialog dialog = new ImagePickDialog(delegate.getContext());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Still 0 means the dialog closed with no gallery or camera choice, so the pending
                // callback is answered with null.
                if (pendingRequestCode == 0) {
                    cancelFileCallbacks();
                    dialog.dismiss();
                }
                // Reset in both cases so the next dialog starts from no choice.
                pendingRequestCode = 0;

            }
        });
        dialog.show(false, true);
        dialog.setClickListener(new ImagePickDialog.ClickListener() {
            @Override
            public void onGalleryClick() {
                openGallery();
            }

            @Override
            public void onCameraClick() {
                openCamera();
            }
        });
    }

    public void onFilePicked(String absoluteFilePath) {
        if (filePathsCallback != null) {
            photoUri = Uri.fromFile(new File(absoluteFilePath));
            filePathsCallback.onReceiveValue(new Uri[]{photoUri});
            filePathsCallback = null;
        }
    }

    /**
     * 取消选择图片
     */
    public void cancelFileCallbacks() {
        // Answering with null tells the WebView the selection was cancelled; each callback is
        // cleared after use.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (filePathsCallback != null) {
            filePathsCallback.onReceiveValue(null);
            filePathsCallback = null;
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only OK and CANCELED are handled; any other result code leaves the callback pending.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    try{
                        // Gallery result: the picker's path is delivered through onFilePicked. Any
                        // exception is printed, and the callback then stays pending if it was not
                        // yet answered.
                        String path = SingleImagePickerActivity.Companion.getPathFromResult(intent);
                        onFilePicked(path);
                        if (filePathsCallback != null) {
                            Uri result = intent.getData();
                            filePathsCallback.onReceiveValue(new Uri[]{result});
                            filePathsCallback = null;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case 101:
                    if (filePathsCallback != null) {
                        // Camera result: the camera screen returns the file path in the filePath
                        // extra.
                        String re = intent.getStringExtra("filePath");
                        photoUri = Uri.fromFile(new File(re));
                        filePathsCallback.onReceiveValue(new Uri[]{photoUri});
                        filePathsCallback = null;
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelFileCallbacks();
        }
    }

    /**
     * 请求权限
     */
    public void requestPermissions () {
        // A grant shows the gallery or camera dialog; a denial answers the pending callback with
        // null.
        PermissionHelper permissionHelper = new PermissionHelper(delegate.getActivity());
        permissionHelper.setOnGrantedListener(granted -> {
            onPermissionGranted(granted);
        });
        permissionHelper.setDeniedListener((permanentlyDeniedTitle, permanentlyDeniedMsg, permanentlyDeniedRequestCode) -> {
            onPermissionDenied(permanentlyDeniedTitle, permanentlyDeniedMsg, permanentlyDeniedRequestCode);
        });
        permissionHelper.request(Manifest.permission_group.CAMERA, Manifest.permission_group.STORAGE);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // 取消所有JS弹窗
        result.cancel();
        // Returning true marks the alert as handled, so no dialog appears and the page's alert()
        // returns at once.
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPermissionRequest(final PermissionRequest request) {
        // A page permission request with no host activity is denied outright; otherwise the user
        // decides through a dialog that names the origin.
        Activity activity = delegate.getActivity();
        if (activity == null) {
            request.deny();
            return;
        }
        // OK grants every resource the page asked for; Cancel, or backing out of the dialog,
        // denies the request.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.web_permission_request, request.getOrigin()))
                .setPositiveButton(android.R.string.ok, (d, w) -> request.grant(request.getResources()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> request.deny())
                .setOnCancelListener(d -> request.deny())
                .show();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The listener is optional; when it is null, forwarding is skipped.
        if (chromeClientListener != null) {
            chromeClientListener.onProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (chromeClientListener != null) {
            chromeClientListener.onTitleReceived(title);
        }
    }

    // file upload callback (Android 5.0 (API level 21) -- current) (public method)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the WebView the app will answer the callback later. Permissions are
        // requested first, and the dialog appears only after they are granted.
        filePathsCallback = filePathCallback;
        requestPermissions();
        return true;
    }
}
