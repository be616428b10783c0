package vchat.common.helper;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.kevin.core.permission.PermissionManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import vchat.common.R;

/**
 * Asks for runtime permissions by permission group ("android.permission-group.CAMERA" ...) through
 * PermissionManager and reports the answer once: the granted listener when every permission of
 * every group is granted, the denied listener otherwise. A string that is not a known group is
 * asked for as a single permission.
 */
public class PermissionHelper {

    /** Called with the requested groups, joined by ",". */
    public interface PermissionSuccessListener {
        void onPermissionSuccess(String permission);
    }

    /**
     * Called with the denied groups joined by ",", a text naming them for the user, and
     * {@link #DENIED} or, when the system will not ask again, {@link #DENIED_FOREVER}.
     */
    public interface PermissionFailListener {
        void onFail(String permission, String message, int code);
    }

    /**
     * Passed as the third argument of onFail.
     */
    private static final int DENIED = 1;
    private static final int DENIED_FOREVER = 2;

    private final Activity activity;
    private PermissionSuccessListener grantedListener;
    private PermissionFailListener deniedListener;
    private boolean deniedForever;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void setOnGrantedListener(PermissionSuccessListener grantedListener) {
        this.grantedListener = grantedListener;
    }

    public void setDeniedListener(PermissionFailListener deniedListener) {
        this.deniedListener = deniedListener;
    }

    public void request(String... groups) {
        // A missing or finishing activity reports every requested group as denied without asking.
        // The DENIED or DENIED_FOREVER code then still comes from the previous request.
        if (activity == null || activity.isFinishing()) {
            notifyDenied(groups);
            return;
        }
        List<String> permissions = new ArrayList<>();
        for (String group : groups) {
            for (String permission : permissionsOf(group)) {
                // Groups that share permissions ask for each permission once, in request order.
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }
        // Reset on each request, so an earlier permanent denial does not mark this one.
        deniedForever = false;
        PermissionManager.requestPermissions(activity,
                () -> {
                    if (grantedListener != null) {
                        // Reports every requested group as it was passed in, duplicates included.
                        grantedListener.onPermissionSuccess(TextUtils.join(",", groups));
                    }
                },
                denied -> notifyDenied(groupsOf(groups, denied)),
                () -> {
                    // remembered for the denied listener, which hears of it next
                    deniedForever = true;
                    return false;
                },
                permissions.toArray(new String[0]));
    }

    /** A text for the user that names the groups, e.g. "Please allow the Camera, Storage ...". */
    public String getPermissionNames(String... groups) {
        List<String> names = new ArrayList<>();
        for (String group : groups) {
            names.add(nameOf(group));
        }
        // Needs a non-null activity. notifyDenied checks for one first; direct callers must do the
        // same.
        return activity.getString(R.string.dialog_permission_tips, TextUtils.join(", ", names));
    }

    /** Closes the dialog and opens this app's page in the system settings. */
    public void openSettings(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // Started from the activity itself, so no new-task flag is added.
        activity.startActivity(intent);
    }

    private void notifyDenied(String[] groups) {
        if (deniedListener == null) {
            return;
        }
        // Without an activity the listener gets an empty message.
        String message = activity != null ? getPermissionNames(groups) : "";
        deniedListener.onFail(TextUtils.join(",", groups), message, deniedForever ? DENIED_FOREVER : DENIED);
    }

    private static String[] groupsOf(String[] groups, List<String> deniedPermissions) {
        Set<String> denied = new LinkedHashSet<>();
        for (String group : groups) {
            for (String permission : permissionsOf(group)) {
                // A group counts as denied when any one of its permissions is denied. The
                // LinkedHashSet keeps request order and drops repeats.
                if (deniedPermissions.contains(permission)) {
                    denied.add(group);
                }
            }
        }
        // When no denied permission maps back to a group, all requested groups are reported, so
        // the listener never gets an empty list.
        return denied.isEmpty() ? groups : denied.toArray(new String[0]);
    }

    private static String[] permissionsOf(String group) {
        switch (group) {
            case Manifest.permission_group.STORAGE:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case Manifest.permission_group.CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            case Manifest.permission_group.MICROPHONE:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case Manifest.permission_group.PHONE:
                return new String[]{Manifest.permission.READ_PHONE_STATE};
            case Manifest.permission_group.LOCATION:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            default:
                // A string that is not a known group is treated as a single permission name.
                return new String[]{group};
        }
    }

    private String nameOf(String group) {
        switch (group) {
            case Manifest.permission_group.STORAGE:
                return activity.getString(R.string.dialog_permission_storage);
            case Manifest.permission_group.CAMERA:
                return activity.getString(R.string.dialog_permission_camera);
            case Manifest.permission_group.MICROPHONE:
                return activity.getString(R.string.dialog_permission_microphone);
            case Manifest.permission_group.PHONE:
                return activity.getString(R.string.dialog_permission_phone);
            case Manifest.permission_group.LOCATION:
                return activity.getString(R.string.dialog_permission_location);
            default:
                // An unknown group is shown to the user as its raw string.
                return group;
        }
    }
}
