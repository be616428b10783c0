/*
 * Builds the create-room form at runtime from the category map, and on a tap creates the room
 * through RoomManager away from the main thread. On success it stores the new room id, opens the
 * room's messages and closes itself. On failure it shows the error and enables the button again,
 * so the user can retry with the same input.
 */
package vchat.common.voice.join;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import vchat.common.R;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.voice.DataKt;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.manager.RoomManager;
import vchat.common.widget.CommonToast;

/**
 * Creates a voice room: the user names it, picks its category and whether a seat needs the owner's
 * approval. The new room is joined (chat room and voice channel) and its page opened; that page
 * then asks the owner for a notice, once.
 */
public class JoinRoomActivity extends AppCompatActivity {

    private EditText nameEdit;
    private RadioGroup categoryGroup;
    private CheckBox applyMicBox;
    private Button createButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, JoinRoomActivity.class);
        // Starting an activity from a non-activity context, such as the application, needs
        // NEW_TASK because there is no task to join.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_room);
        nameEdit = findViewById(R.id.join_room_name);
        categoryGroup = findViewById(R.id.join_room_categories);
        applyMicBox = findViewById(R.id.join_room_apply_mic);
        createButton = findViewById(R.id.join_room_create);
        // Only the first button added is checked. Kotlin's mapOf keeps insertion order, so
        // category 1 starts selected and the checked id is never empty before the first tap.
        boolean first = true;
        for (Map.Entry<Integer, Integer> entry : DataKt.categoryNames().entrySet()) {
            RadioButton button = new RadioButton(this);
            // The category id is the button id, so the checked id is the category sent.
            button.setId(entry.getKey());
            button.setText(entry.getValue());
            categoryGroup.addView(button);
            if (first) {
                button.setChecked(true);
                first = false;
            }
        }
        createButton.setOnClickListener(v -> create());
    }

    private void create() {
        final String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            CommonToast.show(getString(R.string.voice_room_create_name_empty));
            return;
        }
        final int category = categoryGroup.getCheckedRadioButtonId();
        final int applyMic = applyMicBox.isChecked() ? 1 : 0;
        // The button stays disabled while the request runs, so a second tap cannot create a second
        // room; only onError enables it again.
        createButton.setEnabled(false);
        RxTools2Kt.exec(new IExec<RoomInfo>() {
            @Override
            public RoomInfo doInBackground() {
                return RoomManager.getInstance().createRoom(name, category, applyMic);
            }

            @Override
            public void onSuccess(RoomInfo room) {
                // This must be set before the room page opens, because that page reads newRoomId
                // once to show the notice editor and then clears it.
                DataKt.setNewRoomId(room.getRoomId());
                RoomManager.getInstance().openRoomMessages(JoinRoomActivity.this);
                finish();
            }

            @Override
            public void onError(@NonNull LocaleException e) {
                createButton.setEnabled(true);
                // The message comes from the LocaleException, which for a chat-room failure keeps
                // the code passed to throwStatusError.
                CommonToast.show(e.getMessage());
            }
        });
    }
}
