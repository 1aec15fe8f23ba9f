package com.reginald.swiperefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A small stand-in for the CustomSwipeRefreshLayout library, written for this project: only the
 * members the app calls, handed on to the support library's SwipeRefreshLayout.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    /** The support library's listener under this library's name: onRefresh(). */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The distance in dp that a pull must pass to start a refresh. */
    public void setTriggerDistance(int distance) {
        setDistanceToTriggerSync((int) (distance * getResources().getDisplayMetrics().density));
    }

    /** Ends the refresh: the spinner goes away. */
    public void refreshComplete() {
        setRefreshing(false);
    }
}
