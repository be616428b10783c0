/*
 * Base activity that offers to upload logs when the user takes a screenshot. Two detectors feed
 * the same dialog. One is a per-activity ScreenShotListener, created in onCreate, that runs only
 * between onResume and onPause. The other is a listener on the shared
 * ScreenShotFileObserverManager, set in onStart when storage read permission is granted and
 * removed in onStop. The dialog appears only for users whose isMcnUser is true.
 */
package vchat.common.mvp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.innotech.deercommon.base.BaseActivity;
import com.innotech.deercommon.basemvp.BasePresenter;
import com.kevin.core.utils.LogUtil;

import vchat.common.manager.UploadManager;
import vchat.common.manager.UserManager;
import vchat.common.screenshot.ScreenShotFileObserver;
import vchat.common.screenshot.ScreenShotFileObserverManager;
import vchat.common.screenshot.ScreenShotListener;
import vchat.common.widget.dialog.TipsNormalDialog;

public abstract class ScreenShotLogActivity<P extends BasePresenter> extends BaseActivity<P>
{


    /**
     * Created on first use and reused; its text and listener are set again on every show.
     */
    TipsNormalDialog uploadDialog;

    private void onScreenShotDetected(String filePath)
    {
        LogUtil.info("ScreenShotLog", "onScreenShot  ========" + filePath);
        showUploadLogDialog();
    }

    private ScreenShotListener screenShotListener;
    /**
     * Guards start and stop, so repeated onResume or onPause calls don't start or stop the
     * listener twice.
     */
    boolean isListening = false;


    private void showUploadLogDialog()
    {
        if (UserManager.getInstance().getUser().isMcnUser())
        {
            if (uploadDialog == null)
            {
                uploadDialog = new TipsNormalDialog(this, "Do you meet problems?");

            }
            uploadDialog.setConfirmText("Yes, Upload Log Now");
            uploadDialog.setShowCancel(true);
            uploadDialog.setListener(new TipsNormalDialog.Listener()
            {
                @Override
                public void onConfirm()
                {
                    UploadManager.INSTANCE.uploadLogWithSync();
                }

                @Override
                public void cancel()
                {

                }
            });
            // Skipping a dialog that is already visible keeps a single dialog when both detectors
            // report the same screenshot.
            if (!uploadDialog.isShowing())
            {
                uploadDialog.show();
            }
        }


    }


    /** 开始监听截屏 */
    private final void startListening()
    {

        if (!isListening)
        {
            // Needs initScreenShotListener to have set screenShotListener; an override that leaves
            // it null makes onResume throw.
            screenShotListener.setListener((filePath) -> {
                onScreenShotDetected(filePath);
            });
            screenShotListener.startListen();
            isListening = true;
        }

    }

    /** 停止监听截屏 */
    private final void stopListening()
    {
        if (isListening)
        {
            screenShotListener.stopListen();
            isListening = false;
        }

    }



    /** 初始化截屏监听 */
    protected void initScreenShotListener()
    {
        screenShotListener = ScreenShotListener.Companion.newInstance(this);
    }

    /** Set in onStart and taken off the shared observer again in onStop. */
    private ScreenShotFileObserver.ScreenShotLister screenShotLister;

    protected void registerScreenShotObserver()
    {
        // A fresh listener is stored on every onStart, so onStop removes exactly that instance
        // from the shared manager.
        ScreenShotFileObserverManager.getInstance().setListener(screenShotLister = new ScreenShotFileObserver.ScreenShotLister()
        {
            @Override
            public void onFinishScreenShot(@Nullable String path)
            {
                LogUtil.info("ScreenShotLog", "finishScreenShot  ========" + path);
                showUploadLogDialog();
            }

            @Override
            public void onBeganScreenShot(@Nullable String path)
            {
                // Only logged; the dialog waits for the finished screenshot.
                LogUtil.info("ScreenShotLog", "beganScreenShot  ========" + path);
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initScreenShotListener();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopListening();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        startListening();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Without storage read permission the shared observer listener isn't set, which leaves
        // only the per-activity listener.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            registerScreenShotObserver();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ScreenShotFileObserverManager.getInstance().removeListener(screenShotLister);
    }
}
