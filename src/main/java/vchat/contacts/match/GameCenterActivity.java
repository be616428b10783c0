package vchat.contacts.match;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;

import vchat.common.manager.LocalH5Provider;

/**
 * The in-app game center entry (extra "from": where it was opened). The games are the server's
 * game center page, so this opens that page with the same "from" and closes itself.
 */
@Route(path = "/contacts/match/game_center")
public class GameCenterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty title is passed; without a "from" extra the page gets null.
        LocalH5Provider.getInstance().openGameCenter(this, "", getIntent().getStringExtra("from"));
        // Finished at once, so back does not return to an empty screen.
        finish();
    }
}
