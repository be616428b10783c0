package vchat.faceme.message.view.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;

import vchat.faceme.message.view.fragment.ConversationBoxFragment;

/**
 * The message box ("lounge") screen: hosts ConversationBoxFragment, the conversation list limited
 * to the conversations kept out of the main list.
 */
@Route(path = "/message/conversation/messagebox")
public class MessageBoxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, and adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            ConversationBoxFragment fragment = new ConversationBoxFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commitNow();
            // No pager sets the hint here, so the fragment is marked visible by hand.
            fragment.setUserVisibleHint(true);
        }
    }
}
