package vchat.faceme.message.presenter;

import vchat.common.mvp.ForegroundPresenter;

/**
 * Contract for the emoji panel: the presenter loads the emoji list and drives the panel's enabled
 * state.
 */
public abstract class EmotionEmojiContract$Presenter extends ForegroundPresenter<EmotionEmojiContract$View> {
    public abstract void loadEmojis();
}
