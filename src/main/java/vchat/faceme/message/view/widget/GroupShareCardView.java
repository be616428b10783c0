/*
 * Builds its child views in the constructor: a header row with avatar and title, then the content
 * and footer lines. bind fills them and rebuilds the background on every call. It turns the corner
 * flags into four radii through radius and dp, so the card's shape follows the flags of the latest
 * bind. A card without an avatar passes an empty string to the image loader.
 */
package vchat.faceme.message.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.imageloader.FaceImageView;

import vchat.common.greendao.im.ImCardInfoBean;

/**
 * A shared group card in a chat bubble: the group's avatar and title, the invitation text and a
 * footer line. The corners named in the style flags are round, the others (the ones touching a
 * neighbouring bubble of the same sender) nearly square.
 */
public class GroupShareCardView extends LinearLayout {

    /**
     * These are bit flags, combined with |. For example, CORNER_TOP_LEFT | CORNER_BOTTOM_LEFT is
     * 9.
     */
    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 1 << 1;
    public static final int CORNER_BOTTOM_RIGHT = 1 << 2;
    public static final int CORNER_BOTTOM_LEFT = 1 << 3;

    /**
     * Both radii are in dp and are converted to pixels by dp before use.
     */
    private static final int RADIUS_ROUND = 12;
    private static final int RADIUS_SQUARE = 4;

    private final FaceImageView avatar;
    private final TextView title;
    private final TextView content;
    private final TextView footer;

    public GroupShareCardView(Context context) {
        this(context, null);
    }

    public GroupShareCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout head = new LinearLayout(context);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        avatar = new FaceImageView(context);
        head.addView(avatar, new LayoutParams(dp(40), dp(40)));
        title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(15);
        title.setPadding(dp(8), 0, 0, 0);
        // Width 0 with weight 1 lets the title take whatever width the row has left after the 40
        // dp avatar.
        head.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(head);
        content = new TextView(context);
        content.setTextColor(Color.DKGRAY);
        content.setTextSize(13);
        content.setPadding(0, dp(6), 0, dp(6));
        addView(content);
        footer = new TextView(context);
        footer.setTextColor(Color.GRAY);
        footer.setTextSize(11);
        addView(footer);
    }

    public void bind(ImCardInfoBean card, int cornerStyle) {
        avatar.loadImage(card.avatar == null ? "" : card.avatar);
        title.setText(card.title);
        content.setText(card.content);
        footer.setText(card.footer);
        // With style 9, the top-left and bottom-left corners get 12 dp and the other two get 4 dp.
        float tl = dp(radius(cornerStyle, CORNER_TOP_LEFT));
        float tr = dp(radius(cornerStyle, CORNER_TOP_RIGHT));
        float br = dp(radius(cornerStyle, CORNER_BOTTOM_RIGHT));
        float bl = dp(radius(cornerStyle, CORNER_BOTTOM_LEFT));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // GradientDrawable takes eight values, an x and a y radius per corner, clockwise from
        // top-left, so each radius appears twice.
        background.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        setBackground(background);
    }

    private static int radius(int style, int corner) {
        // style & corner is nonzero only when that corner's bit is set.
        return (style & corner) != 0 ? RADIUS_ROUND : RADIUS_SQUARE;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, plus 0.5, giving 32 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
