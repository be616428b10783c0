/* Stand-in for the maker's in-house library com.kevin.core (not served): PermissionManager asks
 * for runtime permissions. Granted ones answer onSuccess at once; otherwise a headless fragment
 * on the FragmentActivity asks the system and reports onSuccess, onFailed(denied) or, for a
 * permission denied for good, onAlwaysDenied. A context that is not a FragmentActivity cannot
 * ask, so the missing permissions are reported as denied. */
package com.kevin.core.permission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionManager {

    private static final String FRAGMENT_TAG = "com.kevin.core.permission.request";
    private static int nextRequestCode = 0x4B00;

    private PermissionManager() {
    }

    public static void requestPermission(Context context, IPermissionSuccess success,
                                         IPermissionFailed failed, String... permissions) {
        request(context, success, failed, null, permissions);
    }

    public static void requestPermissions(Context context, IPermissionSuccess success,
                                          IPermissionFailed failed, IPermissionAlwaysDenied alwaysDenied,
                                          String... permissions) {
        request(context, success, failed, alwaysDenied, permissions);
    }

    private static void request(Context context, IPermissionSuccess success, IPermissionFailed failed,
                                IPermissionAlwaysDenied alwaysDenied, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            if (success != null) {
                success.onSuccess();
            }
            return;
        }
        FragmentActivity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            if (failed != null) {
                failed.onFailed(missing);
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        fragment.requestCode = (nextRequestCode++) & 0xFFFF;
        fragment.success = success;
        fragment.failed = failed;
        fragment.alwaysDenied = alwaysDenied;
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            if (context instanceof Activity) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Headless fragment that asks once and removes itself when the answer comes. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        int requestCode;
        IPermissionSuccess success;
        IPermissionFailed failed;
        IPermissionAlwaysDenied alwaysDenied;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // recreated by the system without its callbacks: nothing to answer
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] results) {
            if (code != requestCode) {
                return;
            }
            List<String> denied = new ArrayList<>();
            boolean forGood = false;
            for (int i = 0; i < perms.length; i++) {
                if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(perms[i]);
                    if (!shouldShowRequestPermissionRationale(perms[i])) {
                        forGood = true;
                    }
                }
            }
            if (perms.length == 0) {
                // the request was cancelled
                for (String p : permissions) {
                    denied.add(p);
                }
            }
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (denied.isEmpty()) {
                if (success != null) {
                    success.onSuccess();
                }
            } else if (forGood && alwaysDenied != null && alwaysDenied.onAlwaysDenied()) {
                // handled by the caller
            } else if (failed != null) {
                failed.onFailed(denied);
            }
        }
    }
}
