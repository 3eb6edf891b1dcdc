// Replacement for the unserved android-wheel library: only the members this app calls.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A vertical wheel showing visibleItems items of its adapter, the current one in the middle. A
 * drag or fling turns it; when it stops, the nearest item settles in the middle. Every change of
 * the current item, by code or touch, is reported to the changing listeners.
 */
public class WheelView extends View {

    @SuppressWarnings("unused")
    private static final String TAG = "WheelView";

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int JUSTIFY_DURATION = 300;

    private AbstractWheelTextAdapter viewAdapter;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private int currentItem;
    private boolean drawShadows = true;
    private Drawable centerDrawable;
    private final GradientDrawable topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFF111111, 0x00AAAAAA });
    private final GradientDrawable bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] { 0xFF111111, 0x00AAAAAA });

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    /** The item view reused for measuring and drawing every item. */
    private View itemView;

    /** Vertical shift in pixels of the items from their rest position, within half an item. */
    private int scrollingOffset;
    private final Scroller scroller;
    private int lastScrollY;
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private boolean touching;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * The drawable drawn over the middle (current) item.
     */
    public void setWheelForeground(int resource) {
        centerDrawable = getContext().getDrawable(resource);
        invalidate();
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        // No data observer is registered, so a change in the adapter's items is not redrawn until
        // invalidateWheel is called; android-wheel's WheelView registers one on each adapter it is
        // given.
        this.viewAdapter = viewAdapter;
        invalidateWheel(true);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Selects the item at once; an index out of the adapter's range selects the nearest end.
     */
    public void setCurrentItem(int index) {
        // Clamps where android-wheel returns without change for an out-of-range index on a
        // non-cyclic wheel. With no adapter or no items, android-wheel does nothing, while here
        // the index becomes 0, and listeners hear of it if the current item was not 0.
        index = Math.max(0, Math.min(index, getItemsCount() - 1));
        scroller.forceFinished(true);
        scrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    /**
     * Redraws the wheel from the adapter; clearCaches also rebuilds the item view.
     */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            itemView = null;
        }
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void changeCurrentItem(int item) {
        if (item == currentItem) {
            return;
        }
        int oldItem = currentItem;
        currentItem = item;
        // A copy, as listeners may remove and add themselves while being told.
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldItem, item);
        }
    }

    private int getItemHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / visibleItems;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemWidth = 0;
        int itemHeight = 0;
        if (viewAdapter != null) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int count = Math.max(1, viewAdapter.getItemsCount());
            for (int i = 0; i < count; i++) {
                itemView = viewAdapter.getItem(i, itemView);
                itemView.measure(unspecified, unspecified);
                itemWidth = Math.max(itemWidth, itemView.getMeasuredWidth());
                itemHeight = Math.max(itemHeight, itemView.getMeasuredHeight());
            }
        }
        int width = itemWidth + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        if (viewAdapter == null || itemHeight <= 0) {
            return;
        }
        int left = getPaddingLeft();
        int itemWidth = getWidth() - left - getPaddingRight();
        int centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
        int count = viewAdapter.getItemsCount();
        int half = visibleItems / 2 + 1;

        canvas.save();
        canvas.clipRect(left, getPaddingTop(), left + itemWidth, getHeight() - getPaddingBottom());
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            itemView = viewAdapter.getItem(i, itemView);
            itemView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            itemView.layout(0, 0, itemWidth, itemHeight);
            canvas.save();
            canvas.translate(left, centerTop + (i - currentItem) * itemHeight + scrollingOffset);
            itemView.draw(canvas);
            canvas.restore();
        }
        canvas.restore();

        if (centerDrawable != null) {
            centerDrawable.setBounds(0, centerTop, getWidth(), centerTop + itemHeight);
            centerDrawable.draw(canvas);
        }
        if (drawShadows) {
            topShadow.setBounds(0, 0, getWidth(), itemHeight);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, getHeight() - itemHeight, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastTouchY = event.getY();
                touching = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (event.getY() - lastTouchY);
                if (delta != 0) {
                    lastTouchY += delta;
                    doScroll(delta);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                    lastScrollY = 0;
                    scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                postInvalidateOnAnimation();
                break;
        }
        return true;
    }

    /**
     * Moves the items by delta pixels (down is positive), making the item nearest the middle the
     * current one. The wheel stops at its first and last items.
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        int itemHeight = getItemHeight();
        if (count == 0 || itemHeight <= 0) {
            scrollingOffset = 0;
            return;
        }
        int offset = scrollingOffset + delta;
        int item = currentItem;
        while (offset > itemHeight / 2 && item > 0) {
            item--;
            offset -= itemHeight;
        }
        while (offset < -itemHeight / 2 && item < count - 1) {
            item++;
            offset += itemHeight;
        }
        if ((item == 0 && offset > 0) || (item == count - 1 && offset < 0)) {
            offset = 0;
        }
        scrollingOffset = offset;
        changeCurrentItem(item);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            doScroll(y - lastScrollY);
            lastScrollY = y;
            postInvalidateOnAnimation();
        } else if (!touching && scrollingOffset != 0) {
            // Settles the nearest item in the middle.
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
            postInvalidateOnAnimation();
        }
    }
}
