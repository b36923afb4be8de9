/*
 * Stand-in for ActionBar-PullToRefresh, which no registry here serves: only what this app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
