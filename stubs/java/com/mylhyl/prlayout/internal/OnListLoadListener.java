// Stand-in for mylhyl PullRefreshLayout OnListLoadListener: "load more" callback.
package com.mylhyl.prlayout.internal;

public interface OnListLoadListener {
    void onListLoad();
}
