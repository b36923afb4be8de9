/*
 * Stand-in for ActionBar-PullToRefresh, which no registry here serves: only what this app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A layout around a list: dragging down while the list is at its top starts a refresh, shown by a
 * bar at the top until setRefreshComplete().
 */
public class PullToRefreshLayout extends FrameLayout {
    private static final int PULL_DISTANCE_DP = 64;

    private final ProgressBar mRefreshBar;
    private OnRefreshListener mListener;
    private float mDownY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mRefreshBar.setIndeterminate(true);
        mRefreshBar.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mRefreshBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    private boolean isRefreshing() {
        return mRefreshBar.getVisibility() == View.VISIBLE;
    }

    public void setRefreshComplete() {
        mRefreshBar.setVisibility(View.GONE);
    }

    /**
     * Starts a refresh once a drag goes far enough down while no child can scroll up; the child
     * then stops following that drag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !isRefreshing()
                && ev.getY() - mDownY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density
                && !childrenCanScrollUp()) {
            mRefreshBar.setVisibility(View.VISIBLE);
            if (mListener != null) {
                mListener.onRefreshStarted(this);
            }
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(ev);
        // Keeps receiving the drag even where no child takes it, e.g. over an empty list.
        return true;
    }

    private boolean childrenCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mRefreshBar && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
