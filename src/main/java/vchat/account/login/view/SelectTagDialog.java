/*
 * Builds a title-less dialog in code, with a scrolling column of check boxes above a right-aligned
 * OK button. setTags rebuilds the check boxes and two parallel lists that share one index: tags[i]
 * belongs to boxes[i]. setSelectedTagIds only affects the tags that are already set, so it has to
 * be called after setTags. getSelectedTags reads the ticks back in tag order, and the caller's OK
 * listener both reads them and dismisses the dialog.
 */
package vchat.account.login.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.response.ConfigInfo;

/**
 * Lets the user tick interest tags: one check box per tag given to setTags, the ids given to
 * setSelectedTagIds ticked, and an OK button whose listener the caller sets. getSelectedTags gives
 * the ticked tags in list order.
 */
public class SelectTagDialog extends Dialog {

    private final LinearLayout list;
    private final Button confirm;
    /**
     * Kept in step with boxes, one entry per check box at the same index; only setTags changes
     * either list.
     */
    private final List<ConfigInfo.UserTags> tags = new ArrayList<>();
    private final List<CheckBox> boxes = new ArrayList<>();

    public SelectTagDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // The scroll view has zero height and weight 1, so its height comes from the weight rather
        // than from the check boxes it holds.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        root.addView(confirm, lp);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void show(boolean cancelable, boolean cancelOnTouchOutside) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        show();
    }

    /** The tags to choose from; null shows none. Earlier ticks are dropped. */
    public void setTags(List<ConfigInfo.UserTags> all) {
        // All three are cleared together, so no box or tag from an earlier call stays behind to
        // break the index pairing.
        tags.clear();
        boxes.clear();
        list.removeAllViews();
        if (all == null) {
            return;
        }
        for (ConfigInfo.UserTags tag : all) {
            CheckBox box = new CheckBox(getContext());
            box.setText(tag.name);
            tags.add(tag);
            boxes.add(box);
            list.addView(box);
        }
    }

    /** Ticks the tags with these ids and unticks the others. */
    public void setSelectedTagIds(Integer[] ids) {
        // The loop runs over the current tags, not over ids, so ids that match no tag are ignored
        // and repeated ids do no harm. With tags 3, 5 and 8 and ids {5, null, 9}, only the box for
        // tag 5 ends up ticked.
        for (int i = 0; i < tags.size(); i++) {
            boolean selected = false;
            if (ids != null) {
                for (Integer id : ids) {
                    // Null entries are skipped before they are compared with the tag's id.
                    if (id != null && id == tags.get(i).id) {
                        selected = true;
                        break;
                    }
                }
            }
            // Every box is set, so a box ticked earlier is unticked when its id is no longer in
            // ids.
            boxes.get(i).setChecked(selected);
        }
    }

    public List<ConfigInfo.UserTags> getSelectedTags() {
        List<ConfigInfo.UserTags> selected = new ArrayList<>();
        // The result follows the order of the tags given to setTags, not the order of the ticks;
        // with nothing ticked it is an empty list, never null.
        for (int i = 0; i < tags.size(); i++) {
            if (boxes.get(i).isChecked()) {
                selected.add(tags.get(i));
            }
        }
        return selected;
    }

    /**
     * The button does not dismiss the dialog; the listener has to do that.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }
}
