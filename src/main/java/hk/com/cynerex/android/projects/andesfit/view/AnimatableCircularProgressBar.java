/*
 * Adds linear animation of progress to HoloCircularProgressBar: one reusable ValueAnimator feeds
 * each frame's value into setProgress. Every constructor calls init() so the animator exists
 * before use, and animateProgressTo() cancels any running animation and restarts from the progress
 * currently shown.
 */
package hk.com.cynerex.android.projects.andesfit.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

public class AnimatableCircularProgressBar extends HoloCircularProgressBar
{
    private static final String TAG = AnimatableCircularProgressBar.class.getSimpleName();

    private ValueAnimator progressAnimator;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener;

    public AnimatableCircularProgressBar(Context context)
    {
        super(context);
        init();
    }

    public AnimatableCircularProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    public AnimatableCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init()
    {
        animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                // The cast holds because the animator is built with ofFloat.
                setProgress((float)valueAnimator.getAnimatedValue());
            }
        };

        // Created without values; animateProgressTo() supplies the start and end values before
        // each start().
        progressAnimator = ValueAnimator.ofFloat();
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(animatorUpdateListener);
    }

    public void animateProgressTo(float targetProgress, int duration)
    {
        if ( progressAnimator == null )
        {
            init();
        }
        else
        {
            stopAnimation();
        }

        // Cancelling leaves progress at the last frame, so retargeting mid-animation continues
        // from there without a jump; at 0.4 on the way to 1.0, a new target of 0.2 animates from
        // 0.4 to 0.2.
        progressAnimator.setFloatValues(getProgress(), targetProgress);
        progressAnimator.setDuration(duration);
        progressAnimator.start();
    }

    public void stopAnimation()
    {
        if ( progressAnimator != null )
        {
            progressAnimator.cancel();
        }
    }

    public boolean isAnimating()
    {
        return progressAnimator.isRunning();
    }
}
