/* Stand-in for SmartRefreshLayout 1.x (not served): a FrameLayout that hosts its content child and
 * keeps the refresh / load-more state. Nothing is drawn and there are no drag gestures; a refresh
 * or load-more starts when asked (autoRefresh / autoLoadMore) and then calls the listener on the
 * main thread after the (delayed + duration) the caller gave, unless it was finished first. */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int STATE_NONE = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;
    /** Default rebound animation length of 1.x, used by autoRefresh(). */
    private static final int REBOUND_DURATION = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = STATE_NONE;
    /** Bumped on every state change, so a pending event of an earlier refresh/load is dropped. */
    private int stateToken;

    private boolean enableRefresh = true;
    private boolean enableLoadMore = false;
    private boolean manualLoadMore = false;
    private boolean noMoreData = false;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        manualLoadMore = true;
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    /** As in 1.x, a load-more listener turns load-more on unless setEnableLoadMore was called. */
    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        enableLoadMore = enableLoadMore || (!manualLoadMore && listener != null);
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        setOnRefreshListener(listener);
        return setOnLoadMoreListener(listener);
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == STATE_REFRESHING) {
            setState(STATE_NONE);
        }
        return this;
    }

    /** noMoreData, when not null, sets the "no more data" mark that blocks load-more. */
    @Override
    public RefreshLayout finishRefresh(int delayed, boolean success, Boolean noMoreData) {
        final int token = stateToken;
        handler.postDelayed(() -> {
            if (token == stateToken) {
                finishRefresh();
            }
            if (noMoreData != null) {
                this.noMoreData = noMoreData;
            }
        }, Math.max(0, delayed));
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == STATE_LOADING) {
            setState(STATE_NONE);
        }
        return this;
    }

    /** Ends a refresh or a load-more, whichever is running. */
    @Override
    public RefreshLayout closeHeaderOrFooter() {
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
        return this;
    }

    @Override
    public boolean autoRefresh() {
        return autoRefresh(isAttachedToWindow() ? 0 : 400, REBOUND_DURATION, 1f, false);
    }

    /** animationOnly: enter the refreshing state without calling the listener. */
    @Override
    public boolean autoRefresh(int delayed, int duration, float dragRate, boolean animationOnly) {
        if (state != STATE_NONE || !enableRefresh) {
            return false;
        }
        setState(STATE_REFRESHING);
        if (!animationOnly) {
            final int token = stateToken;
            handler.postDelayed(() -> {
                if (token == stateToken && refreshListener != null) {
                    refreshListener.onRefresh(this);
                }
            }, Math.max(0, delayed) + Math.max(0, duration));
        }
        return true;
    }

    /** animationOnly: enter the loading state without calling the listener. */
    @Override
    public boolean autoLoadMore(int delayed, int duration, float dragRate, boolean animationOnly) {
        if (state != STATE_NONE || !enableLoadMore || noMoreData) {
            return false;
        }
        setState(STATE_LOADING);
        if (!animationOnly) {
            final int token = stateToken;
            handler.postDelayed(() -> {
                if (token == stateToken && loadMoreListener != null) {
                    loadMoreListener.onLoadMore(this);
                }
            }, Math.max(0, delayed) + Math.max(0, duration));
        }
        return true;
    }

    private void setState(int newState) {
        state = newState;
        stateToken++;
    }
}
