// Replacement for the unserved SlidingMenu library: only the members this app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds a behind (menu) view and an above (content) view. The content slides right by the behind
 * width to show the menu. A horizontal drag opens (rightwards, in TOUCHMODE_FULLSCREEN) or closes
 * (leftwards) the menu; while the menu shows, a tap on the uncovered content closes it.
 */
public class SlidingMenu extends ViewGroup {

    @SuppressWarnings("unused")
    private static final String TAG = "SlidingMenu";

    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final int ANIMATION_DURATION = 250;

    public interface OnOpenListener {
        void onOpen();
    }

    private View behindView;
    private View aboveView;
    /**
     * Stays 0 until setBehindWidthRes, so the content cannot move; the real library, with no width
     * or offset set, opens the menu to full width.
     */
    private int behindWidth;
    /**
     * Defaults to 0, a fixed menu; the real library defaults to 0.33.
     */
    private float behindScrollScale;
    /**
     * Defaults to full screen; the real library defaults to TOUCHMODE_MARGIN, which this stub
     * lacks.
     */
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private OnOpenListener onOpenListener;

    private boolean menuShowing;
    /** Current horizontal translation of the content, 0 (closed) to behindWidth (open). */
    private float offset;
    private ValueAnimator animator;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float dragStartOffset;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(View view) {
        if (behindView != null) {
            removeView(behindView);
        }
        behindView = view;
        addView(view, 0);
        setOffset(offset);
    }

    public void setContent(View view) {
        if (aboveView != null) {
            removeView(aboveView);
        }
        aboveView = view;
        addView(view);
        setOffset(offset);
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getContext().getResources().getDimensionPixelSize(resId);
        setOffset(menuShowing ? behindWidth : 0);
        requestLayout();
    }

    /**
     * How far the menu moves along with the content: 0 keeps it fixed, 1 moves it as far.
     */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
        setOffset(offset);
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Closes the menu when it shows, opens it otherwise. Without animation the new position is
     * applied at once; with it, the content slides there.
     */
    public void toggle(boolean animate) {
        moveTo(!menuShowing, animate);
    }

    private void moveTo(boolean show, boolean animate) {
        boolean opening = show && !menuShowing;
        menuShowing = show;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = show ? behindWidth : 0;
        if (animate && offset != target) {
            animator = ValueAnimator.ofFloat(offset, target);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            setOffset(target);
        }
        if (opening && onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    private void setOffset(float value) {
        offset = value;
        if (aboveView != null) {
            aboveView.setTranslationX(value);
        }
        if (behindView != null) {
            behindView.setTranslationX((value - behindWidth) * behindScrollScale);
            behindView.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (behindView != null) {
            int menuWidth = behindWidth > 0 ? behindWidth : width;
            behindView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
        }
        if (aboveView != null) {
            aboveView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (behindView != null) {
            behindView.layout(0, 0, behindView.getMeasuredWidth(), behindView.getMeasuredHeight());
        }
        if (aboveView != null) {
            aboveView.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // While the menu shows, the uncovered content only serves to close it.
                return menuShowing && downX >= offset;
            case MotionEvent.ACTION_MOVE:
                return startDragIfNeeded(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfNeeded(ev);
                }
                if (dragging) {
                    float value = dragStartOffset + ev.getX() - downX;
                    setOffset(Math.max(0, Math.min(behindWidth, value)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    moveTo(offset > behindWidth / 2f, true);
                } else if (menuShowing && ev.getX() >= offset) {
                    moveTo(false, true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    moveTo(menuShowing, true);
                }
                break;
        }
        return true;
    }

    /**
     * A drag starts on a mostly horizontal move past the touch slop that would change the state:
     * leftwards while the menu shows, rightwards while it is closed and the touch mode allows it.
     */
    private boolean startDragIfNeeded(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                && (menuShowing ? dx < 0 : dx > 0 && touchModeAbove == TOUCHMODE_FULLSCREEN)) {
            dragging = true;
            downX = ev.getX();
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            dragStartOffset = offset;
        }
        return dragging;
    }
}
