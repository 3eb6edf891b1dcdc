/*
 * Shows one scale measure as seven MeasureValueDetailView rows inflated from a layout. fillData
 * stores the measure and display unit and loads the body weight in kg, pound and stone through
 * MeasureSetDao and MeasureValueDao. It then fills the six fixed-unit rows and calls
 * refreshViewOnUnitChanged to show the weight in the active unit. A tap on the weight row's toggle
 * moves to the next unit, posts the same refresh to the handler and reports the new unit to the
 * outer listener. Both paths read the shared measure and cached weight fields, so the weight row
 * shows only what fillData last loaded.
 */
package hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.view.MeasureValueDetailView;
import hk.com.cynerex.android.projects.andesfit.view.MeasureValueDetailView.MeasureValueViewListener;

/**
 * Shows body weight, BMI, body fat, muscle, water, bone weight and BMR of one scale measure. The
 * body weight view toggles its unit through KG, POUND and STONE; the other readings are shown in
 * the unit they are stored in.
 */
public class WeighingScaleMeasureHistoryDetailView extends LinearLayout{

	@SuppressWarnings("unused")
	private static final String TAG = WeighingScaleMeasureHistoryDetailView.class.getSimpleName();

	private MeasureValueDetailView bodyWeightDetailView;
	private MeasureValueDetailView bmiDetailView;
	private MeasureValueDetailView bodyFatPercentageDetailView;
	private MeasureValueDetailView musclePercentageDetailView;
	private MeasureValueDetailView waterPercentageDetailView;
	private MeasureValueDetailView boneWeightDetailView;
	private MeasureValueDetailView bmrDetailView;

	private Measure measure;
	private WeighingScaleMeasureHistoryDetailViewListener listener;
	/**
	 * Must be non-null whenever refreshViewOnUnitChanged runs, because its switch dereferences it;
	 * fillData and the toggle are its only setters.
	 */
	private MeasurementUnit activeBodyWeightDisplayUnit;

	/**
	 * Built once and reused for each weight refresh, while fillMeasureValue makes a new
	 * interpreter for every row.
	 */
	private AbstractMeasurementInterpreter bodyWeightInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.WEIGHT);

	/**
	 * The weight is loaded in all three units so a unit toggle only picks another field.
	 */
	private MeasureValue bodyWeightValueInKg;
	private MeasureValue bodyWeightValueInPound;
	private MeasureValue bodyWeightValueInStone;

	/**
	 * Bound to the looper of the thread that constructs the view, so posted refreshes run there.
	 */
	private Handler handler = new Handler();
	/**
	 * The same runnable is reused for every post, so each toggle queues the same refresh.
	 */
	private Runnable refreshViewOnUnitChangedRunnable = new Runnable(){

		@Override
		public void run() {
			refreshViewOnUnitChanged();
		}

	};

	private MeasureValueViewListener measureValueBodyWeightViewListener = new MeasureValueViewListener(){

		@Override
		public void onToggleUnitButtonClicked(View view, MeasurementUnit bodyWeightUnit) {
			// KG -> POUND -> STONE -> KG; a null or other unit is treated as if KG were showing.
			if(MeasurementUnit.POUND == bodyWeightUnit){
				activeBodyWeightDisplayUnit = MeasurementUnit.STONE;
			}
			else if(MeasurementUnit.STONE == bodyWeightUnit){
				activeBodyWeightDisplayUnit = MeasurementUnit.KG;
			}
			else{
				activeBodyWeightDisplayUnit = MeasurementUnit.POUND;
			}

			// Posting defers the redraw until this click returns, so the outer listener below
			// hears of the new unit before the row changes. For example, with POUND showing, the
			// unit becomes STONE and the stone value is displayed.
			handler.post(refreshViewOnUnitChangedRunnable);
			if(null != listener){
				// The owner gets the new unit and can pass it back to fillData to keep it across
				// measures.
				listener.onToggleUnitButtonClicked(activeBodyWeightDisplayUnit);
			}
		}

	};

	public WeighingScaleMeasureHistoryDetailView(Context context) {
		// Both shorter constructors chain into the three-argument one, so initUIElement runs on
		// every creation path.
		this(context, null);
	}

	public WeighingScaleMeasureHistoryDetailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WeighingScaleMeasureHistoryDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUIElement(context);
	}

	private void initUIElement(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's own root params are dropped; they are set by
		// hand below before the view is added.
		View view = inflater.inflate(R.layout.view_weighing_scale_measure_history_detail, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.0f;
		layoutParams.gravity = Gravity.CENTER;
		view.setLayoutParams(layoutParams);
		this.addView(view);

		bodyWeightDetailView = (MeasureValueDetailView) view.findViewById(R.id.bodyWeightDetailView);
		// Only the weight row gets a listener; no unit toggle is wired for the other rows here.
		bodyWeightDetailView.setListener(measureValueBodyWeightViewListener);
		bmiDetailView = (MeasureValueDetailView) view.findViewById(R.id.bmiDetailView);
		bodyFatPercentageDetailView = (MeasureValueDetailView) view.findViewById(R.id.bodyFatPercentageDetailView);
		musclePercentageDetailView = (MeasureValueDetailView) view.findViewById(R.id.musclePercentageDetailView);
		waterPercentageDetailView = (MeasureValueDetailView) view.findViewById(R.id.waterPercentageDetailView);
		boneWeightDetailView = (MeasureValueDetailView) view.findViewById(R.id.boneWeightDetailView);
		bmrDetailView = (MeasureValueDetailView) view.findViewById(R.id.bmrDetailView);
	}

	public void setListener(WeighingScaleMeasureHistoryDetailViewListener listener){
		this.listener = listener;
	}

	public void fillData(Measure measure, MeasurementUnit activeBodyWeightDisplayUnit, boolean hideDateTimeAndShare){
		this.measure = measure;
		this.activeBodyWeightDisplayUnit = activeBodyWeightDisplayUnit;

		// Clearing first keeps a measure without a weight from showing the previous measure's
		// weights.
		this.bodyWeightValueInKg = null;
		this.bodyWeightValueInPound = null;
		this.bodyWeightValueInStone = null;

		// Only the body weight view carries the date/time and share button; false never restores
		// them.
		if(hideDateTimeAndShare){
			this.bodyWeightDetailView.setShowMeasureDateTime(false);
			this.bodyWeightDetailView.setShowShareButton(false);
		}

		if(null != measure){
			MeasureSet bodyWeightMeasureSet =
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.WEIGHT.ordinal());
			if(null != bodyWeightMeasureSet){
				// Each unit is a separate row, and any of the three may be missing, which leaves
				// that field null.
				this.bodyWeightValueInKg =
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bodyWeightMeasureSet.getId(), MeasurementUnit.KG.ordinal());
				this.bodyWeightValueInPound =
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bodyWeightMeasureSet.getId(), MeasurementUnit.POUND.ordinal());
				this.bodyWeightValueInStone =
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bodyWeightMeasureSet.getId(), MeasurementUnit.STONE.ordinal());
			}
		}

		// These six are read in one fixed unit each, e.g. bone weight only in KG, and the toggle
		// does not affect them.
		fillMeasureValue(this.bmiDetailView, MeasurementType.BMI, MeasurementUnit.KG_PER_M2);
		fillMeasureValue(this.bodyFatPercentageDetailView, MeasurementType.FAT, MeasurementUnit.PERCENTAGE);
		fillMeasureValue(this.musclePercentageDetailView, MeasurementType.MUSCLE, MeasurementUnit.PERCENTAGE);
		fillMeasureValue(this.waterPercentageDetailView, MeasurementType.WATER, MeasurementUnit.PERCENTAGE);
		fillMeasureValue(this.boneWeightDetailView, MeasurementType.BONE, MeasurementUnit.KG);
		fillMeasureValue(this.bmrDetailView, MeasurementType.BMR, MeasurementUnit.CALORIES_PER_DAY);

		// Called directly, not posted, so the weight row is filled before fillData returns.
		refreshViewOnUnitChanged();
	}

	/**
	 * Fills one reading stored in a fixed unit; a missing reading fills the view with no measure
	 * and no value, clearing what an earlier measure left.
	 */
	private void fillMeasureValue(MeasureValueDetailView detailView, MeasurementType measurementType, MeasurementUnit measurementUnit){
		if(null != this.measure){
			MeasureSet measureSet =
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(this.measure.getId(), measurementType.ordinal());
			if(null != measureSet){
				MeasureValue measureValue =
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(), measurementUnit.ordinal());
				if(null != measureValue){
					detailView.fillData(MeasurementType.makeMeasurementInterpreter(measurementType), this.measure, measureValue);
					return;
				}
			}
		}
		// Reached for a null measure, a missing set or a missing value.
		detailView.fillData(MeasurementType.makeMeasurementInterpreter(measurementType), null, null);
	}

	private void refreshViewOnUnitChanged(){
		MeasureValue bodyWeightValue;
		// A unit other than POUND or STONE falls through to the kg value.
		switch(activeBodyWeightDisplayUnit){
			case POUND:
				bodyWeightValue = this.bodyWeightValueInPound;
				break;

			case STONE:
				bodyWeightValue = this.bodyWeightValueInStone;
				break;

			case KG:
			default:
				bodyWeightValue = this.bodyWeightValueInKg;
				break;
		}
		// The active unit is handed to the row together with the value picked for it.
		this.bodyWeightDetailView.fillData(this.bodyWeightInterpreter, this.measure, bodyWeightValue, activeBodyWeightDisplayUnit);
	}

	/**
	 * Implemented by the owner to learn each new weight unit after a toggle.
	 */
	public static interface WeighingScaleMeasureHistoryDetailViewListener{
		void onToggleUnitButtonClicked(MeasurementUnit bodyWeightUnit);
	}

}
