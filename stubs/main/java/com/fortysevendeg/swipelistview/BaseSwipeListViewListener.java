// Replacement for the unserved SwipeListView library: only the members this app calls.
package com.fortysevendeg.swipelistview;

/**
 * Callbacks of a SwipeListView; override only those needed.
 */
public class BaseSwipeListViewListener {

    /**
     * A row has been swiped open to show its back view.
     */
    public void onOpened(int position, boolean toRight) {
    }

    /**
     * The front view of a row has been tapped.
     */
    public void onClickFrontView(int position) {
    }

    /**
     * The last row has come into view.
     */
    public void onLastListItem() {
    }
}
