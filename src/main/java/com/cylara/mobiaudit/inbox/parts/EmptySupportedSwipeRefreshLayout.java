/*
 * Lets the pull-to-refresh gesture start when the list inside is hidden or empty: canChildScrollUp
 * finds the android.R.id.list child once, caches it, and reports it scrollable only when it is
 * really scrolled away from the top.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class EmptySupportedSwipeRefreshLayout extends SwipeRefreshLayout {

    private ListView listView;

    public EmptySupportedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        if(listView == null) {
            listView = this.findViewById(android.R.id.list);
        }

        if(listView != null && listView.getVisibility() == View.GONE) {
            return false;
        }

        if (listView != null) {
            if (listView.getChildAt(0) == null) {
                return false;
            }
            // Example: first visible row 0 with its top at -12 px is still scrolled, so true and
            // no refresh; a top of 0 gives false and the pull refreshes.
            return listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() < 0;
        }

        return super.canChildScrollUp();
    }
}
