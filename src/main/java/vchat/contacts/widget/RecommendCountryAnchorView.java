package vchat.contacts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import vchat.common.entity.OnlineUsers;
import vchat.contacts.R;
import vchat.contacts.adapter.RecommendCountryAnchorAdapter;

/**
 * A country card of the explore screen: the flag, the country's name, a line about it, the strip
 * of its hosts and the way into the country's full list (enter_country_layout).
 */
public class RecommendCountryAnchorView extends LinearLayout {

    private final TextView titleView;
    private final TextView contentView;
    private final RecyclerView anchorList;
    /** The card width from the layout, before any extra width. */
    private int baseWidth = Integer.MIN_VALUE;

    public RecommendCountryAnchorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_recommend_country_anchor, this, true);
        titleView = findViewById(R.id.anchor_title);
        contentView = findViewById(R.id.anchor_content);
        anchorList = findViewById(R.id.anchor_list);
        anchorList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setAnchorTxt(String text) {
        titleView.setText(text);
    }

    public void setContentTxt(String text) {
        contentView.setText(text);
    }

    /** Shows the hosts of countryId from the map (none when it has no entry). */
    public void setAnchorUsers(Map<Integer, List<OnlineUsers>> anchorUsers, int countryId) {
        List<OnlineUsers> users = anchorUsers.get(countryId);
        anchorList.setAdapter(new RecommendCountryAnchorAdapter(getContext(), users != null ? users : Collections.<OnlineUsers>emptyList()));
    }

    /** Widens the card by extraWidth px (narrows it when negative). */
    public void setExtraWidth(int extraWidth) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return;
        }
        if (baseWidth == Integer.MIN_VALUE) {
            baseWidth = lp.width;
        }
        if (baseWidth > 0) {
            lp.width = Math.max(baseWidth + extraWidth, 0);
            setLayoutParams(lp);
        }
    }

    public void resetExtraWidth() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && baseWidth != Integer.MIN_VALUE) {
            lp.width = baseWidth;
            setLayoutParams(lp);
        }
    }
}
