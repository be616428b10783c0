/* Stand-in for NewbieGuide (not served): shows the guide pages one after another over the
 * activity's content (a click on the page, or on one of its dismiss ids, moves on; after the last
 * page the guide is removed). Without alwaysShow a label is shown once, counted in the
 * "NewbieGuide" preferences. */
package com.app.hubert.guide.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;

public class Controller {

    private static final String PREFS = "NewbieGuide";

    private final Builder builder;
    private final SharedPreferences prefs;
    private FrameLayout guideLayout;
    private int current = -1;

    Controller(Builder builder) {
        this.builder = builder;
        this.prefs = builder.activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void show() {
        if (!builder.alwaysShow && prefs.getInt(builder.label, 0) >= 1) {
            return;
        }
        final ViewGroup content = builder.activity.findViewById(android.R.id.content);
        content.post(() -> {
            if (builder.guidePages.isEmpty() || builder.activity.isFinishing()) {
                return;
            }
            prefs.edit().putInt(builder.label, prefs.getInt(builder.label, 0) + 1).apply();
            guideLayout = new FrameLayout(builder.activity);
            guideLayout.setClickable(true);
            content.addView(guideLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            showPage(0);
        });
    }

    private void showPage(int index) {
        current = index;
        GuidePage page = builder.guidePages.get(index);
        guideLayout.removeAllViews();
        guideLayout.setBackgroundColor(page.getBackgroundColor());
        guideLayout.setOnClickListener(v -> next());
        if (page.getLayoutResId() != 0) {
            View view = LayoutInflater.from(builder.activity).inflate(page.getLayoutResId(), guideLayout, false);
            guideLayout.addView(view);
            int[] ids = page.getClickToDismissIds();
            if (ids != null) {
                for (int id : ids) {
                    View target = view.findViewById(id);
                    if (target != null) {
                        target.setOnClickListener(v -> next());
                    }
                }
            }
            if (page.getOnLayoutInflatedListener() != null) {
                page.getOnLayoutInflatedListener().onLayoutInflated(view, this);
            }
        }
    }

    private void next() {
        if (guideLayout == null) {
            return;
        }
        if (current + 1 < builder.guidePages.size()) {
            showPage(current + 1);
        } else {
            remove();
        }
    }

    /** Takes the guide off the screen (all remaining pages). */
    public void remove() {
        if (guideLayout != null && guideLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) guideLayout.getParent()).removeView(guideLayout);
        }
        guideLayout = null;
    }
}
