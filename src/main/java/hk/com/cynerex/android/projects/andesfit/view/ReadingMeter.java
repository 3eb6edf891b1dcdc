/*
 * Draws a horizontal colored bar split into segments, with a title above each segment, a divider
 * and a numeric label at each inner boundary, and an optional pointer bitmap resting on the bar's
 * bottom edge. Callers supply a MeterParam through setMeterParam and then place the pointer with
 * setPointerLevel or animatePointerLevelTo. Both convert a reading into a 0 to 100 percentage,
 * which onDraw maps across the padded width. Segment widths follow the values when inScale is set
 * and are equal otherwise, and the pointer mapping makes the same choice. The last requested
 * reading is kept so that new parameters can reposition a visible pointer.
 */
package hk.com.cynerex.android.projects.andesfit.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

public class ReadingMeter extends View {

	/**
	 * Range and segment layout for the meter; the defaults span 0 to 4 in equal-width mode with no
	 * segments, and while meterSegments is null onDraw draws no bar, labels or pointer.
	 */
	public static class MeterParam {
		
		public float lowerBound, upperBound;
		public MeterSegment[] meterSegments;
		public boolean inScale;
		
		public MeterParam() {
			lowerBound = 0f;
			upperBound = lowerBound + 4;
			inScale = false;
		}
	}
	
	/**
	 * One colored band whose lower edge is the previous segment's upperBound, or the meter's
	 * lowerBound for the first, so segments are expected in ascending order; setMeterParam
	 * overwrites the last segment's upperBound with the meter's upperBound.
	 */
	public static class MeterSegment {
		
		private float upperBound;
		private int  segmentColor;
		private String title;
		
		public MeterSegment(float upperBound, int segmentColor, String title) {
			this.upperBound = upperBound;
			this.segmentColor = segmentColor;
			this.title = title;
		}
	}
	
	private static final String TAG = "ReadingMeter";
			
	/**
	 * Fallback sizes; init replaces textSize and meterSegmentHeight from dimension resources, and
	 * dividerLengthScale makes each divider twice as tall as the bar.
	 */
	private float textSize = 10, dividerLengthScale = 2f, 
			meterSegmentHeight = 10;
	
	private Paint regularTextPaint, segmentPaint, dividerPaint, numericTextPaint;

	private RectF segmentRect, dividerRect;
	
	private Bitmap pointerBitmap;
	
	/**
	 * Cached so onDraw can center the pointer on its x position and rest the bitmap's bottom on
	 * the bar's bottom edge.
	 */
	private int pointerBitmapWidthHalf, pointerBitmapHeight;
	
	private boolean isPointerVisible = false;
	
	/**
	 * Pointer position as a percent of the bar width; it stays -1 until a level is set, and onDraw
	 * clamps any value so the bitmap stays on the bar.
	 */
	private float pointerLevelPercentage = -1f;
	
	private MeterParam meterParam;
	
	public ReadingMeter(Context context) {
		this(context, null, 0);
	}
	
	public ReadingMeter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ReadingMeter(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
		
		// In the layout editor, show a sample 34 to 40 meter with three 2-unit segments and the
		// pointer at 37, which maps to 50 percent.
		if(this.isInEditMode()) {
			meterParam = new MeterParam();
			meterParam.lowerBound = 34f;
			meterParam.upperBound = 40f;
			meterParam.meterSegments = new MeterSegment[3];
			meterParam.meterSegments[0] = new MeterSegment(36f, Color.GREEN, "H");
			meterParam.meterSegments[1] = new MeterSegment(38f, Color.YELLOW, "W");
			meterParam.meterSegments[2] = new MeterSegment(40f, Color.RED, "D");
			setPointerLevel((meterParam.lowerBound + meterParam.upperBound) / 2f);
		}
	}

	private void init(Context context) {
		
		Resources res = context.getResources();
		
		// The pointer drawable is scaled to sizes taken from dimension resources, and the unscaled
		// decode is recycled once the scaled copy exists.
		Bitmap originalPointerBitmap = BitmapFactory.decodeResource(res, R.drawable.meter_pointer);
		pointerBitmap = Bitmap.createScaledBitmap(originalPointerBitmap,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				res.getDimension(R.dimen.reading_meter_pointer_width), 
				res.getDisplayMetrics()),
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				res.getDimension(R.dimen.reading_meter_pointer_height), 
				res.getDisplayMetrics()), true);
		originalPointerBitmap.recycle();
		pointerBitmapWidthHalf = pointerBitmap.getWidth() / 2;
		pointerBitmapHeight = pointerBitmap.getHeight();
		
		textSize = res.getDimension(R.dimen.reading_meter_text_size);
		meterSegmentHeight = res.getDimension(R.dimen.reading_meter_segment_height);
		
		regularTextPaint = new Paint();
		regularTextPaint.setColor(Color.BLACK);
		regularTextPaint.setTextAlign(Paint.Align.CENTER);
		regularTextPaint.setTextSize(textSize);
		regularTextPaint.setTypeface(FontUtil.getRegularTypeFace());
		regularTextPaint.setAntiAlias(true);
		
		numericTextPaint = new Paint();
		numericTextPaint.setColor(Color.BLACK);
		numericTextPaint.setTextAlign(Paint.Align.CENTER);
		numericTextPaint.setTextSize(textSize);
		numericTextPaint.setTypeface(FontUtil.getNumericTypeFace());
		numericTextPaint.setAntiAlias(true);
		
		dividerRect = new RectF();
		dividerPaint = new Paint();
		dividerPaint.setColor(res.getColor(R.color.reading_meter_divider));
		dividerPaint.setStrokeWidth(res.getDimension(R.dimen.reading_meter_divider_stroke_width));
		
		segmentPaint = new Paint();
		segmentPaint.setTextAlign(Paint.Align.CENTER);
		
		segmentRect = new RectF();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Nothing is drawn until setMeterParam has supplied parameters.
		if(meterParam == null) return;
		
		final int width = getWidth();
		final int paddingTop = getPaddingTop();
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		
		int left = paddingLeft, top = paddingTop,
			right = width - paddingRight;
		
		// Vertical layout from the top padding: one text line for titles, a gap of two bar
		// heights, then the bar itself, which spans the full padded width.
		float offsetTop = top + textSize, segmentTop = offsetTop + 2 * meterSegmentHeight, 
				segmentBottom = segmentTop + meterSegmentHeight, segmentLeft = left, segmentRight = right,
				segmentWidth = segmentRight - segmentLeft, dividerLength = meterSegmentHeight * dividerLengthScale;
		
		// Centers the divider on the bar: with a bar height of 10 the divider is 20 long, starting
		// 5 above the bar top and ending 5 below its bottom.
		dividerRect.top = segmentTop - ((dividerLength - meterSegmentHeight) / 2f);
		dividerRect.bottom = dividerRect.top + dividerLength;
		
		if(meterParam.meterSegments != null) {
			
			segmentRect.top = segmentTop;
			segmentRect.bottom = segmentBottom;
			
			// Titles share a baseline at top plus textSize; numeric labels sit one text size below
			// the lower end of the dividers.
			float titleY = top + textSize,
				  textY = (dividerRect.top + dividerRect.height()) + textSize;
			
			// Proportional mode: each segment runs from the previous upper bound to its own, so
			// with bounds 34 to 40 a segment from 34 to 36 covers the first third of the width.
			if(meterParam.inScale) {
				float lowerBound = meterParam.lowerBound;
				for(int i = 0; i < meterParam.meterSegments.length; i += 1) {
					
					segmentPaint.setColor(meterParam.meterSegments[i].segmentColor);
					segmentRect.left = evaluateLevelX(segmentLeft, segmentWidth, lowerBound);
					segmentRect.right = evaluateLevelX(segmentLeft, segmentWidth, meterParam.meterSegments[i].upperBound);
					canvas.drawRect(segmentRect, segmentPaint);
					
					// Carries this segment's upper edge forward as the next segment's left edge.
					lowerBound = meterParam.meterSegments[i].upperBound;
					
					if(meterParam.meterSegments[i].title != null) {
						canvas.drawText(meterParam.meterSegments[i].title, 
								(segmentRect.left + segmentRect.right) / 2f, titleY, regularTextPaint);
					}
				}
				
				// Dividers and labels go only at inner boundaries; the last segment's upper bound
				// is the right end of the bar and gets neither.
				for(int i = 0; i < meterParam.meterSegments.length - 1; i += 1) {
					float dividerX = evaluateLevelX(segmentLeft, segmentWidth, meterParam.meterSegments[i].upperBound);
					drawDivider(canvas, dividerX);
					canvas.drawText(String.format("%.1f", 
							meterParam.meterSegments[i].upperBound), dividerX, textY, numericTextPaint);
				}
				
			} else {
				// Equal-width mode: three segments on a 300 px bar take 100 px each whatever their
				// values, yet the divider labels still print the real upper bounds with one
				// decimal.
				float levelWidth = segmentWidth / meterParam.meterSegments.length;
				
				for(int i = 0; i < meterParam.meterSegments.length; i += 1) {
					
					segmentPaint.setColor(meterParam.meterSegments[i].segmentColor);
					segmentRect.left = segmentLeft + i * levelWidth;
					segmentRect.right = segmentLeft + (i + 1) * levelWidth;
					canvas.drawRect(segmentRect, segmentPaint);
					
					if(meterParam.meterSegments[i].title != null) {
						canvas.drawText(meterParam.meterSegments[i].title, 
								(segmentRect.left + segmentRect.right) / 2f, titleY, regularTextPaint);
					}
				}
				
				for(int i = 0; i < meterParam.meterSegments.length - 1; i += 1) {
					float dividerX = segmentLeft + (i + 1) * levelWidth;
					drawDivider(canvas, dividerX);
					canvas.drawText(String.format("%.1f", 
							meterParam.meterSegments[i].upperBound), dividerX, textY, numericTextPaint);
				}
			}
			
			if(isPointerVisible) {
				// Maps the percentage onto the bar, then clamps so the whole bitmap stays within
				// the bar; a -1 percentage therefore lands at the left edge.
				float pointerX = segmentLeft + (pointerLevelPercentage / 100f) * segmentWidth;
				
				if(pointerX < segmentLeft + pointerBitmapWidthHalf) {
					pointerX = segmentLeft + pointerBitmapWidthHalf;
				}
				
				if(pointerX > segmentRight - pointerBitmapWidthHalf) {
					pointerX = segmentRight - pointerBitmapWidthHalf;
				}      
				
				// The bitmap is centered horizontally on pointerX, with its bottom on the bar's
				// bottom edge.
				canvas.drawBitmap(pointerBitmap, pointerX - pointerBitmapWidthHalf, segmentBottom - pointerBitmapHeight, null);
			}
		}
	}
	
	/**
	 * Linear map from the meter's value range onto a span; with bounds 34 to 40 and a 600 px span
	 * starting at 0, level 36 gives 200. With span 0 to 100 it yields a percentage. Values outside
	 * the bounds extrapolate past the span, and equal bounds make this a float division by zero,
	 * giving infinity or NaN instead of an exception.
	 */
	private float evaluateLevelX(float segmentLeft, float segmentWidth, float level) {
		return segmentLeft + (level - meterParam.lowerBound) / (meterParam.upperBound - meterParam.lowerBound) * segmentWidth;
	}
	
	private void drawDivider(Canvas canvas, float dividerX) {
		canvas.drawLine(dividerX, dividerRect.top, dividerX, dividerRect.bottom, dividerPaint);
	}
		
	public void hidePointer() {
		isPointerVisible = false;
		invalidate();
	}
	
	/**
	 * Every call shows the pointer and schedules a redraw; the animator uses it to push each
	 * frame.
	 */
	private void setPointerLevelPercentage(float pointerLevelPercentage) {
		isPointerVisible = true;
		this.pointerLevelPercentage = pointerLevelPercentage;
		
		invalidate();
	}
	
	/**
	 * Reading from the last setPointerLevel or animatePointerLevelTo call; setMeterParam reuses it
	 * to place a visible pointer under new parameters.
	 */
	private float lastRequestedPointerLevel;
	
	/**
	 * Unlike animatePointerLevelTo this also runs before any parameters exist; the stored
	 * percentage is then -1, and a later setMeterParam recomputes it from the stored reading.
	 */
	public void setPointerLevel(float pointerLevel) {
		lastRequestedPointerLevel = pointerLevel;
		setPointerLevelPercentage(evaluatePointerVisiblePositionPercentage(pointerLevel));
	}
	
	private ValueAnimator pointerAnimator;
	
	public void animatePointerLevelTo(float pointerLevel) {
		
		// Returns without storing the reading while no parameters are set.
		if(meterParam == null) return;
		
		lastRequestedPointerLevel = pointerLevel;
		final float targetPercentage = evaluatePointerVisiblePositionPercentage(pointerLevel);
		
		if(pointerAnimator == null) {
			pointerAnimator = ValueAnimator.ofFloat(); 
			pointerAnimator.setInterpolator(new LinearInterpolator());
			pointerAnimator.setDuration(500);
		} else {
			// The single animator is reused, so a running animation is cancelled and its listeners
			// removed; otherwise an old update listener would keep moving the pointer alongside
			// the new one.
			pointerAnimator.cancel();
			pointerAnimator.removeAllListeners();
			pointerAnimator.removeAllUpdateListeners();
		}
		
		// Shows the pointer at the left end first, so each animation visibly sweeps toward the
		// target, linearly over 500 ms.
		setPointerLevelPercentage(0f);
		
		pointerAnimator.setFloatValues(targetPercentage);
		pointerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				setPointerLevelPercentage((Float)animator.getAnimatedValue());
			}
		});
		pointerAnimator.start();
	}
	
	/**
	 * Maps a reading to a pointer position from 0 to 100, giving each segment an equal share
	 * regardless of its numeric width, or in proportion to the bounds when inScale is set.
	 * Example: with bounds 34 to 40 and segment tops 36, 38, 40,
	 * a level of 37 falls in segment 1, which is half full, so the result is 33.3 + 16.7 = 50.
	 * Returns -1 when there are no parameters or segments.
	 */
	private float evaluatePointerVisiblePositionPercentage(float pointerLevel) {
		if(meterParam != null && meterParam.meterSegments != null) {
			if(meterParam.inScale) {
				// Proportional mode uses the same mapping as the bar, so the pointer lines up with
				// value-scaled segments.
				return evaluateLevelX(0f, 100f, pointerLevel);
			}
			int  offsetLevel = -1;
			
			float averageLevelIncrement = 0,
				  lowerBound = 0,
				  upperBound = 0;
			
			// The first segment's lower end is estimated from the mean width of the inner segments
			// 1 to n-2, not from meterParam.lowerBound: tops 36, 38 and 40 give a mean of 2 and a
			// lower end of 34. With two segments the meter's own lowerBound results.
			if(meterParam.meterSegments.length > 2) {
				for(int i = 1; i < meterParam.meterSegments.length - 1; i += 1) {
					averageLevelIncrement += meterParam.meterSegments[i].upperBound - meterParam.meterSegments[i - 1].upperBound;
				}
				averageLevelIncrement /= meterParam.meterSegments.length - 2;
			} else {
				averageLevelIncrement += meterParam.meterSegments[0].upperBound - meterParam.lowerBound;
			}
			
			lowerBound = meterParam.meterSegments[0].upperBound - averageLevelIncrement;
			upperBound = meterParam.meterSegments[meterParam.meterSegments.length - 1].upperBound ;
			
			// Finds the first segment whose upper bound exceeds the reading, skipping the last
			// segment; a reading equal to an inner bound belongs to the next segment, and any
			// reading from the last inner bound upward leaves offsetLevel at -1.
			for(int i = 0; i < meterParam.meterSegments.length - 1; i += 1) {
				if(pointerLevel < meterParam.meterSegments[i].upperBound) {
					offsetLevel = i;
					break;
				}
			}
			
			// Last segment: with tops 36, 38 and 40, reading 39 lies between 38 and 40 and is half
			// full, giving 2 × 33.3 + 16.7 = 83.3. The first segment keeps the estimated lower
			// end, so reading 35 gives 16.7.
			if(offsetLevel == -1) {
				lowerBound = meterParam.meterSegments[meterParam.meterSegments.length - 2].upperBound;
			} else if(offsetLevel == 0) {
				upperBound = meterParam.meterSegments[offsetLevel].upperBound;
			} else {
				lowerBound = meterParam.meterSegments[offsetLevel - 1].upperBound;
				upperBound = meterParam.meterSegments[offsetLevel].upperBound;
			}
		
			// Each segment gets an equal share of 100, and the reading's fraction within its own
			// segment is scaled into that share; a reading outside its segment yields a result
			// below 0 or above 100.
			float singleLevelPercentage = 100f / meterParam.meterSegments.length;
			float partialPercentage = ((pointerLevel - lowerBound) * 100f / (upperBound - lowerBound));
			float partialPercentageTransformation = (partialPercentage * singleLevelPercentage / 100f);
			
			return offsetLevel == -1 ? (meterParam.meterSegments.length - 1) * singleLevelPercentage + partialPercentageTransformation :
				offsetLevel * singleLevelPercentage + partialPercentageTransformation;
		} else {
			return -1;
		}
	}

	/**
	 * Writes the meter's upperBound into the caller's last MeterSegment, so in proportional mode
	 * the bar always ends at the meter's upper bound. If the pointer is visible, it is recomputed
	 * from the stored reading under the new parameters.
	 */
	public void setMeterParam(MeterParam meterParam) {
		
		if(meterParam != null && meterParam.meterSegments != null) {
			meterParam.meterSegments[meterParam.meterSegments.length - 1].upperBound = meterParam.upperBound;
		}
		
		this.meterParam = meterParam;
		
		if(isPointerVisible) {
			setPointerLevelPercentage(evaluatePointerVisiblePositionPercentage(lastRequestedPointerLevel));
		}
		
		invalidate();
	}
	
	public boolean hasMeterParam() {
		return meterParam != null;
	}
}
