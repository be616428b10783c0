package vchat.faceme.message.presenter;

import java.util.List;

import vchat.common.mvp.ForegroundView;

/**
 * View side of the emoji panel contract, fed by the presenter.
 */
public interface EmotionEmojiContract$View extends ForegroundView {
    void setEmojiEnabled(boolean enabled);

    void showEmojis(List<EmotionEmojiContract$Item> list);
}
