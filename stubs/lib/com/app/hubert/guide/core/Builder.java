/* Stand-in for NewbieGuide (not served): collects the label, pages and alwaysShow flag, then
 * shows the guide. */
package com.app.hubert.guide.core;

import android.app.Activity;

import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public class Builder {

    final Activity activity;
    String label;
    boolean alwaysShow;
    final List<GuidePage> guidePages = new ArrayList<>();

    public Builder(Activity activity) {
        this.activity = activity;
    }

    /** The label names this guide for the "shown once" count. */
    public Builder setLabel(String label) {
        this.label = label;
        return this;
    }

    /** true: show even when this label was already shown. */
    public Builder alwaysShow(boolean b) {
        this.alwaysShow = b;
        return this;
    }

    public Builder addGuidePage(GuidePage page) {
        guidePages.add(page);
        return this;
    }

    public Controller show() {
        if (label == null || label.isEmpty()) {
            throw new IllegalArgumentException("the param 'label' is missing, please call setLabel()");
        }
        Controller controller = new Controller(this);
        controller.show();
        return controller;
    }
}
