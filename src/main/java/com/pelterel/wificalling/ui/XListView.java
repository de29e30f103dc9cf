/*
 * Tracks a vertical drag that starts while the list is at its top. The down point is stored; a
 * move beyond the threshold switches the header to the ready hint; a release beyond it marks the
 * list refreshing, shows the loading hint and calls the listener. The refreshing flag blocks
 * further pulls until stopRefresh clears it. setRefreshTime adds a last-refresh line under
 * whichever hint is shown. Every event still goes on to ListView's own handling.
 */
package com.pelterel.wificalling.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelterel.wificalling.R;

/**
 * 下拉刷新的 ListView: pulling the first row down past the header's height and letting go asks
 * the listener to refresh. The header is row 0, so list positions run one ahead of the items.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();
    }

    /**
     * Threshold in raw pixels, not scaled by density: a release 61 px below the down point
     * triggers, one at exactly 60 does not.
     */
    private static final int PULL_DISTANCE = 60;

    private TextView mHeaderView;
    private IXListViewListener mListener;
    private boolean mEnablePull = true;
    private boolean mRefreshing = false;
    /**
     * -1 means no press is in progress. canPull refuses while it is negative, so a move or release
     * with no recorded down never triggers.
     */
    private float mDownY = -1;
    private String mRefreshTime = "";

    public XListView(Context context) {
        super(context);
        initHeader(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    private void initHeader(Context context) {
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mHeaderView.setPadding(0, 8, 0, 8);
        // Added as a non-selectable row with no data. As position 0, it makes
        // getFirstVisiblePosition() == 0 mean the list is at its top.
        addHeaderView(mHeaderView, null, false);
        showHeader(R.string.xlistview_header_hint_normal);
    }

    private void showHeader(int hint) {
        mHeaderView.setText(getContext().getString(hint)
                + (mRefreshTime.equals("") ? "" : "\n" + getContext().getString(R.string.xlistview_header_last_time) + mRefreshTime));
    }

    /**
     * With pulling off, a pull does nothing.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePull = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void stopRefresh() {
        mRefreshing = false;
        showHeader(R.string.xlistview_header_hint_normal);
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        showHeader(mRefreshing ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Raw screen Y, so the measured distance does not shift as the list itself scrolls
            // during the drag.
            mDownY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (canPull() && ev.getRawY() - mDownY > PULL_DISTANCE) {
                showHeader(R.string.xlistview_header_hint_ready);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (canPull() && ev.getRawY() - mDownY > PULL_DISTANCE) {
                mRefreshing = true;
                showHeader(R.string.xlistview_header_hint_loading);
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
            mDownY = -1;
            break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean canPull() {
        return mEnablePull && !mRefreshing && mDownY >= 0 && getFirstVisiblePosition() == 0;
    }
}
