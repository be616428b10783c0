/*
 * Defines how the emoji panel's presenter and view talk: the presenter's loadEmojis builds the
 * grid cells and passes them to showEmojis, and setEmojiEnabled lets it turn the panel on or off.
 */
package vchat.faceme.message.presenter;

import java.util.List;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

public interface EmotionEmojiContract {

    interface View extends ForegroundView {
        void setEmojiEnabled(boolean enabled);

        void showEmojis(List<Item> list);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        public abstract void loadEmojis();
    }

    /**
     * One cell of the emoji grid: an emoji's text, or a filler cell that inserts nothing.
     */
    class Item {
        /**
         * The type tells the grid how to draw a cell; the constructor does not check it, so any
         * int is accepted.
         */
        public static final int TYPE_EMOJI = 1;
        public static final int TYPE_PLACEHOLDER = 2;

        private final int type;
        private final String text;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public int getType() {
            return type;
        }

        public String getText() {
            return text;
        }
    }
}
