// Replacement for the unserved SwipeListView library: only the members this app calls.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows hold a front view (id swipelist_frontview) over a back view (id
 * swipelist_backview). Swiping a row to the left slides its front view left until only
 * offsetLeft pixels of it remain, showing the back view; swiping an open row to the right closes
 * it. A change of the adapter's data closes every row.
 */
public class SwipeListView extends ListView {

    @SuppressWarnings("unused")
    private static final String TAG = "SwipeListView";

    private final int frontViewId;
    private final int touchSlop;
    private final long animationTime;

    private BaseSwipeListViewListener swipeListViewListener;
    private float offsetLeft;
    private final Set<Integer> openedPositions = new HashSet<Integer>();

    private ListAdapter observedAdapter;
    private boolean lastItemVisible;
    private int lastItemCount;

    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downRow;
    private View downFront;
    private float downTranslation;
    private boolean swiping;
    private boolean scrolling;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            openedPositions.clear();
        }

        @Override
        public void onInvalidated() {
            openedPositions.clear();
        }
    };

    private final OnClickListener frontClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getPositionForView(v);
            if (position != INVALID_POSITION && swipeListViewListener != null) {
                swipeListViewListener.onClickFrontView(position);
            }
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Swipe attributes in XML are ignored, unlike the library; rows without a
        // swipelist_frontview id never swipe.
        frontViewId = getResources().getIdentifier("swipelist_frontview", "id", context.getPackageName());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                syncRows();
                boolean visible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
                if (visible && (!lastItemVisible || totalItemCount != lastItemCount)) {
                    // Posted, so the listener may add rows after this layout pass.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeListViewListener != null) {
                                swipeListViewListener.onLastListItem();
                            }
                        }
                    });
                }
                lastItemVisible = visible;
                lastItemCount = totalItemCount;
            }
        });
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        swipeListViewListener = listener;
    }

    /**
     * Width in pixels of the front view part that stays visible when a row is open.
     */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        openedPositions.clear();
        super.setAdapter(adapter);
    }

    /**
     * Closes the row at the position, animating it when it is on screen.
     */
    public void closeAnimate(int position) {
        openedPositions.remove(position);
        View front = findFront(getChildAt(position - getFirstVisiblePosition()));
        if (front != null) {
            front.animate().translationX(0).setDuration(animationTime);
        }
    }

    private View findFront(View row) {
        return (row == null || frontViewId == 0) ? null : row.findViewById(frontViewId);
    }

    private float openDistance(View row) {
        return Math.max(0, row.getWidth() - offsetLeft);
    }

    /**
     * Rows are recycled, so each visible front view is placed for the state of its position.
     */
    private void syncRows() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            View front = findFront(row);
            if (front == null) {
                continue;
            }
            front.setOnClickListener(frontClickListener);
            if (swiping && front == downFront) {
                continue;
            }
            front.setTranslationX(openedPositions.contains(first + i) ? -openDistance(row) : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (action == MotionEvent.ACTION_MOVE && startSwipeIfNeeded(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && !swiping && startSwipeIfNeeded(ev)) {
            // Stops the list's own scroll or press handling of this gesture.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float value = downTranslation + ev.getX() - downX;
            downFront.setTranslationX(Math.max(-openDistance(downRow), Math.min(0, value)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            finishSwipe();
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        scrolling = false;
        downPosition = pointToPosition((int) downX, (int) downY);
        downRow = getChildAt(downPosition - getFirstVisiblePosition());
        downFront = findFront(downRow);
        downTranslation = downFront != null ? downFront.getTranslationX() : 0;
    }

    /**
     * A swipe starts on a mostly horizontal move past the touch slop: leftwards on any row,
     * rightwards on an open row. A mostly vertical move first leaves the gesture to the list.
     */
    private boolean startSwipeIfNeeded(MotionEvent ev) {
        if (swiping || scrolling || downFront == null) {
            return swiping;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
            scrolling = true;
        } else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                && (dx < 0 || openedPositions.contains(downPosition))) {
            swiping = true;
            downX = ev.getX();
            downFront.animate().cancel();
            downTranslation = downFront.getTranslationX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
    }

    /**
     * The row opens when released past half of its open distance, and closes otherwise.
     */
    private void finishSwipe() {
        swiping = false;
        float distance = openDistance(downRow);
        boolean open = distance > 0 && downFront.getTranslationX() < -distance / 2;
        downFront.animate().translationX(open ? -distance : 0).setDuration(animationTime);
        if (!open) {
            openedPositions.remove(downPosition);
        } else if (openedPositions.add(downPosition) && swipeListViewListener != null) {
            // toRight is always false: rows open only leftwards here, while the library can also
            // open rightwards.
            swipeListViewListener.onOpened(downPosition, false);
        }
    }
}
