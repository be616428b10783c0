/*
 * Loads the emoji list from a bundled JSON asset in a background Exec task and hands it to the
 * view. It also keeps the view's emoji control enabled only while the conversation input holds
 * text. loadEmojis starts the asset read and sets the first enabled state from
 * ConversationProvider; after that, ConversationEditTextEvent posts on the EventBus update it. The
 * presenter registers with EventBus in attachView and unregisters in detachView, so the two calls
 * must stay paired, because EventBus throws when one subscriber registers twice.
 */
package vchat.faceme.message.presenter;

import com.innotech.deercommon.basemvp.IBaseView;
import com.kevin.core.app.KlCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.event.ConversationEditTextEvent;
import vchat.common.mvp.ExecPresenter;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;

public class EmotionEmojiPresenter extends EmotionEmojiContract.Presenter {
    /**
     * Reads the whole asset into one string and expects a top-level object with an "emojis" array.
     * Each array entry becomes a TYPE_EMOJI item, in array order. A missing asset raises
     * IOException, and malformed JSON or a missing "emojis" key raises JSONException; both reach
     * the caller.
     */
    private List<EmotionEmojiContract.Item> loadEmojisFromAssets() throws IOException, JSONException {
        ArrayList arrayList = new ArrayList();
        InputStream inputStream = null;
        try {
            inputStream = KlCore.getContext().getAssets().open("emojis.json");
            // Lines are joined without separators; the dropped line breaks are only whitespace to
            // the JSON parser.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                sb.append(readLine);
            }
            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray jsonArray = jsonObject.getJSONArray("emojis");
            for (int i = 0; i < jsonArray.length(); i++) {
                arrayList.add(new EmotionEmojiContract.Item(EmotionEmojiContract.Item.TYPE_EMOJI, jsonArray.getString(i)));
            }
            return arrayList;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
        }
    }

    private void fetchEmojisInBackground() {
        // compute builds the list and onResult delivers it. The view may be gone by the time the
        // result arrives, hence the null check.
        execInternal(new ExecPresenter.Exec<List<EmotionEmojiContract.Item>>(false) {
            @Override
            public List<EmotionEmojiContract.Item> compute() throws Exception {
                return EmotionEmojiPresenter.this.loadEmojisFromAssets();
            }

            @Override
            public void onResult(List<EmotionEmojiContract.Item> list) {
                IBaseView iBaseView = EmotionEmojiPresenter.this.view;
                if (iBaseView != null) {
                    ((EmotionEmojiContract.View) iBaseView).showEmojis(list);
                }
            }
        });
    }

    @Override
    public void loadEmojis() {
        fetchEmojisInBackground();
        // The enabled state is set right away from the current input text, without waiting for the
        // asset load.
        IBaseView iBaseView = this.view;
        if (iBaseView != null) {
            ((EmotionEmojiContract.View) iBaseView).setEmojiEnabled(ConversationProvider.getInstance().hasInputText());
        }
    }

    @Override
    public void attachView(EmotionEmojiContract.View view) {
        super.attachView(view);
        EventBus.getDefault().register(this);
    }

    @Override
    public void detachView() {
        super.detachView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread: a text length of zero disables the emoji control, and any other
     * length enables it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationEditTextEvent event) {
        IBaseView iBaseView = this.view;
        if (iBaseView != null) {
            ((EmotionEmojiContract.View) iBaseView).setEmojiEnabled(event.getTextLength() != 0);
        }
    }
}
