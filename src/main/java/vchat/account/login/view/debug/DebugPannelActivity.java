/*
 * Debug panel that shows the current user's ids, the Facebook app id and the Branch key from the
 * manifest. Its buttons open a user's detail page by typed id, the live show list, the AppLovin
 * mediation debugger, a gallery picker after permission requests, and a monitor log screen. Views
 * are looked up by id in initViews and each listener is attached there. The shared in-memory debug
 * log list is shown in a RecyclerView overlay that can be hidden or cleared. Gallery picker
 * results return through onActivityResult under request code 10004 and are logged.
 */
package vchat.account.login.view.debug;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.applovin.sdk.AppLovinSdk;
import com.innotech.deercommon.ui.FaceToolbar;
import com.kevin.core.utils.LogUtil;

import java.util.List;

import vchat.account.R;
import vchat.common.debug.DebugData;
import vchat.common.helper.PermissionHelper;
import vchat.common.log.monitor.MonitorLogActivity;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.picker.WebGalleryPickerActivity;

public class DebugPannelActivity extends ForegroundActivity {


    EditText userIdEt;
    Button userDetailBtn;
    TextView myInfoText;
    Button conversationBtn;
    FaceToolbar toolbar;
    Button closeRoomBtn;
    Button joinRoomBtn;
    Button matchLogBtn;
    Button logBackBtn;
    Button logClearBtn;

    Button videoPlayButton;
    RelativeLayout logLayout;
    RecyclerView logList;
    Button applyJoinButton;
    AppCompatTextView fbIdText;
    AppCompatTextView branchIdText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_debugpannel;
    }

    /**
     * Reads the "io.branch.sdk.BranchKey" meta-data from the manifest. If the key is absent,
     * getString returns null. Any exception, including a null metaData bundle when no meta-data is
     * declared, yields the empty string.
     */
    public static String getBranchKey(Context context) {

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            return bundle.getString("io.branch.sdk.BranchKey");
        } catch (Exception e) {
            //ignore
        }
        return "";
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        userIdEt = findViewById(R.id.user_id_et);
        userDetailBtn = findViewById(R.id.user_detail_btn);
        myInfoText = findViewById(R.id.my_info);
        conversationBtn = findViewById(R.id.user_conversation_btn);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setCenterTitle("调试面板");
        closeRoomBtn = findViewById(R.id.close_room);
        EditText roomIdEt = findViewById(R.id.room_id_et);
        joinRoomBtn = findViewById(R.id.join_room);
        matchLogBtn = findViewById(R.id.match_log);
        logBackBtn = findViewById(R.id.log_back);
        logClearBtn = findViewById(R.id.log_clear);
        logLayout = findViewById(R.id.log_layout);
        logList = findViewById(R.id.log_list);
        applyJoinButton = findViewById(R.id.apply_join);
        videoPlayButton = findViewById(R.id.match_videoplay);
        fbIdText = findViewById(R.id.fb_id);
        branchIdText = findViewById(R.id.branch_id);

        // Both ids come from the current user held by UserManager and are shown on separate lines.
        long userId = UserManager.getInstance().getUser().userId;
        String ryId = UserManager.getInstance().getUser().ryId;
        myInfoText.setText("我的userId：\n" + userId + "\n我的融云Id：\n" + ryId);

        userDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field ends the tap. Otherwise the text is parsed as a long and sent as
                // the user_id extra to the /contacts/detail route.
                String userIdStr = userIdEt.getText().toString();
                if (TextUtils.isEmpty(userIdStr)) {
                    return;
                }
                long userId = Long.parseLong(userIdStr);
                Postcard postcard = ARouter.getInstance().build("/contacts/detail");
                postcard.withLong("user_id", userId);
                postcard.navigation(DebugPannelActivity.this);
            }
        });

        conversationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userIdStr = userIdEt.getText().toString();
                if (TextUtils.isEmpty(userIdStr)) {
                    return;
                }
            }
        });

        joinRoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the live show list route through ARouter.
                ARouter.getInstance().build("/video/live_show_list").navigation(DebugPannelActivity.this);
            }
        });

        findViewById(R.id.get_aaid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AppLovin's built-in mediation debugger screen.
                AppLovinSdk.getInstance(DebugPannelActivity.this).showMediationDebugger();
            }
        });

        EditText resTypeEt = findViewById(R.id.res_type);
        EditText fromTypeEt = findViewById(R.id.from_type);

        findViewById(R.id.open_camera).setOnClickListener(new View.OnClickListener() {

            // The picker is started for a result under code 10004, which onActivityResult checks
            // before logging the picked background.
            private void launchGallery(int resType, int fromType, String origin) {
                Intent t = new Intent(DebugPannelActivity.this, WebGalleryPickerActivity.class);
                t.putExtra("res_type", resType);
                t.putExtra("from_type", fromType);
                startActivityForResult(t, 10004);
            }

            @Override
            public void onClick(View v) {
                // Both fields must contain integers; empty or non-numeric text ends the tap before
                // any permission request.
                int resType;
                int fromType;
                try {
                    resType = Integer.parseInt(resTypeEt.getText().toString());
                    fromType = Integer.parseInt(fromTypeEt.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // The picker opens only from the granted callback. A denial runs an empty
                // listener, so the screen stays as it is.
                PermissionHelper controller = new PermissionHelper(DebugPannelActivity.this);
                controller.setOnGrantedListener(origin -> {
                    launchGallery(resType, fromType, origin);
                });
                controller.setDeniedListener((permission, result, isNotify) -> {

                });
                controller.request(Manifest.permission_group.CAMERA, Manifest.permission_group.STORAGE, Manifest.permission_group.MICROPHONE);
            }
        });

        matchLogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown first, then the list is rebuilt from the current logs on
                // each open.
                logLayout.setVisibility(View.VISIBLE);
                showLogList();
            }
        });

        logBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logLayout.setVisibility(View.GONE);
            }
        });

        logClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared log list itself and hides the overlay, so the next open builds
                // an adapter over the emptied list.
                DebugData.getInstance().getLogs().clear();
                logLayout.setVisibility(View.GONE);
            }
        });

        videoPlayButton.setOnClickListener(v -> {
        });

        closeRoomBtn.setOnClickListener(v -> {
        });

        // Opens the monitor log screen.
        applyJoinButton.setOnClickListener(v -> openMonitorLog(v));
        // Shows the Facebook app id string resource next to the Branch key read from the manifest.
        fbIdText.setText(getString(R.string.facebook_app_id));
        branchIdText.setText(getBranchKey(this));
    }

    /**
     * Builds a new adapter on each call over the list DebugData returns, with a vertical layout
     * manager.
     */
    private void showLogList() {
        DebugPannelActivity.LogAdapter adapter = new DebugPannelActivity.LogAdapter(DebugData.getInstance().getLogs());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        logList.setLayoutManager(layoutManager);
        logList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    private void openMonitorLog(View view) {
        Intent intent = new Intent(this, MonitorLogActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with the picker's request code is handled; the picked
        // background is logged under the "wenbo_photo" tag.
        if (resultCode == Activity.RESULT_OK && requestCode == 10004) {
            LogUtil.printTag("wenbo_photo", WebGalleryPickerActivity.Companion.getUserBgFromIntent(data).toString());
        }
    }


    /**
     * Shows one text row per log entry from a raw List; onBindViewHolder casts each element to
     * String, so entries must be strings.
     */
    class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        List logs;

        public LogAdapter(List list) {
            logs = list;
        }

        @Override
        public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
            String log = (String) logs.get(position);
            holder.contentView.setText(log);
        }

        @NonNull
        @Override
        public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_debuglog, parent, false);
            return new LogViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return logs.size();
        }


        /**
         * Holds the row's log_content TextView so binding does not repeat the lookup.
         */
        class LogViewHolder extends RecyclerView.ViewHolder {
            TextView contentView;

            public LogViewHolder(@NonNull View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.log_content);
            }
        }
    }

}
