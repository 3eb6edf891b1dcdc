/*
 * Shows one stored blood-glucose-meter measure in two detail panels, glucose and cholesterol, and
 * lets the user switch both between mmol/L and mg/dL. fillData reads the measure's glucose and
 * cholesterol values from MeasureSetDao and MeasureValueDao in both units and keeps them in
 * fields. refreshViewOnUnitChanged then pushes the pair that matches the active unit into the two
 * MeasureValueDetailViews. A unit toggle in either panel flips the shared active unit, posts a
 * refresh through the Handler and reports the new unit to the outer listener.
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
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodCholesterol;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodGlucose;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.view.MeasureValueDetailView;
import hk.com.cynerex.android.projects.andesfit.view.MeasureValueDetailView.MeasureValueViewListener;

public class BloodGlucoseMeterMeasureHistoryDetailView extends LinearLayout{
	
	@SuppressWarnings("unused")
	private static final String TAG = BloodGlucoseMeterMeasureHistoryDetailView.class.getSimpleName();
	/**
	 * Result codes of fillData. NONE is what a null measure gives, and also a measure with neither
	 * a glucose profile nor cholesterol.
	 */
	public static final int DISPLAYED_MEASURET_TYPE_NONE = 1;
	public static final int DISPLAYED_MEASURET_TYPE_GLUCOSE_PRE_MEAL = 2;
	public static final int DISPLAYED_MEASURET_TYPE_GLUCOSE_POST_MEAL = 3;
	public static final int DISPLAYED_MEASURET_TYPE_CHOLESTEROL = 4;
	
	private MeasureValueDetailView glucoseDetailView;
	private MeasureValueDetailView cholesterolDetailView;
	
	private Measure measure;
	private BloodGlucoseMeterMeasureHistoryDetailViewListener listener;
	/**
	 * Unit shared by both panels. fillData sets it from its argument, the toggle listener flips
	 * it, and refreshViewOnUnitChanged uses it to pick which cached values to show.
	 */
	private MeasurementUnit activeBloodSubstanceConcentrationDisplayUnit;
	
	/**
	 * Interpreters are reused across fillData calls. The glucose one carries the pre/post-meal
	 * profile, which fillData resets on each call.
	 */
	private BloodGlucose glucoseInterpreter = new BloodGlucose();
	private BloodCholesterol cholesterolInterpreter = new BloodCholesterol();
	
	/**
	 * Values for the current measure in each unit, kept so that a unit toggle can redraw without
	 * another database query. Each is null where the measure has no such set or value.
	 */
	private MeasureValue glucoseValueInMmolPerL;
	private MeasureValue glucoseValueInMgPerDl;
	private MeasureValue cholesterolValueInMmolPerL;
	private MeasureValue cholesterolValueInMgPerDl;

	/**
	 * Handler() binds to the looper of the constructing thread, so the posted refresh runs on that
	 * thread after the current click callback returns.
	 */
	private Handler handler = new Handler();
	private Runnable refreshViewOnUnitChangedRunnable = new Runnable(){

		@Override
		public void run() {
			refreshViewOnUnitChanged();
		}
		
	};
	
	/**
	 * One listener serves both panels, so toggling the unit in either one switches both. Null or
	 * MMOL_PER_L becomes MG_PER_DL, and MG_PER_DL or any other unit becomes MMOL_PER_L. For
	 * example, a click that reports MG_PER_DL leaves the view in MMOL_PER_L.
	 */
	private MeasureValueViewListener measureValueBloodSubstanceConcentrationViewListener = new MeasureValueViewListener(){

		@Override
		public void onToggleUnitButtonClicked(View view, MeasurementUnit bloodSubstanceConcentrationUnit) {
			if(null == bloodSubstanceConcentrationUnit){
				activeBloodSubstanceConcentrationDisplayUnit = MeasurementUnit.MG_PER_DL;
			}
			else{
				switch(bloodSubstanceConcentrationUnit){
					case MMOL_PER_L:
						activeBloodSubstanceConcentrationDisplayUnit = MeasurementUnit.MG_PER_DL;
						break;
					
					case MG_PER_DL:
					default:
						activeBloodSubstanceConcentrationDisplayUnit = MeasurementUnit.MMOL_PER_L;
						break;
					
				}
			}
			
			// The redraw is posted rather than run inline, so the panels are refilled outside the
			// panel's own click handling. The outer listener is told the new unit at once.
			handler.post(refreshViewOnUnitChangedRunnable);
			if(null != listener){
				listener.onToggleUnitButtonClicked(activeBloodSubstanceConcentrationDisplayUnit);
			}
		}
		
	};
	
	
	public BloodGlucoseMeterMeasureHistoryDetailView(Context context) {
		this(context, null);
	}
	
	public BloodGlucoseMeterMeasureHistoryDetailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BloodGlucoseMeterMeasureHistoryDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUIElement(context);
	}
	
	private void initUIElement(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root drops the layout root's layout parameters, so they are set by
		// hand before the view is added.
		View view = inflater.inflate(R.layout.view_blood_glucose_meter_measure_history_detail, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.0f;
		layoutParams.gravity = Gravity.CENTER;
		view.setLayoutParams(layoutParams);
		this.addView(view);
		
		// findViewById searches this view's children, so it only finds the panels after the
		// addView above.
		glucoseDetailView = (MeasureValueDetailView) findViewById(R.id.glucoseDetailView);
		glucoseDetailView.setListener(measureValueBloodSubstanceConcentrationViewListener);
		
		cholesterolDetailView = (MeasureValueDetailView) findViewById(R.id.cholesterolDetailView);
		cholesterolDetailView.setListener(measureValueBloodSubstanceConcentrationViewListener);
	}
	
	public void setListener(BloodGlucoseMeterMeasureHistoryDetailViewListener listener){
		this.listener = listener;
	}
	
	/**
	 * @param measure
	 * @param activeGlucoseDisplayUnit
	 * @param hideGlucoseDateTimeAndShare
	 * @return
	 * 		DISPLAYED_MEASURET_TYPE_CHOLESTEROL if measure has cholesterol data
	 * 		DISPLAYED_MEASURET_TYPE_GLUCOSE_POST_MEAL if measure has glucose data from post meal
	 * 		DISPLAYED_MEASURET_TYPE_GLUCOSE_PRE_MEAL if measure has glucose data from pre meal
	 * 		DISPLAYED_MEASURET_TYPE_NONE otherwise
	 */
	public int fillData(Measure measure, MeasurementUnit activeGlucoseDisplayUnit, boolean hideGlucoseDateTimeAndShare){

		this.measure = measure;

		// All cached values and the profile are cleared first, so nothing from a previously shown
		// measure survives when the new one lacks a set.
		this.glucoseValueInMmolPerL = null;
		this.glucoseValueInMgPerDl = null;
		this.cholesterolValueInMmolPerL = null;
		this.cholesterolValueInMgPerDl = null;
		
		this.glucoseInterpreter.setGlucoseProfile(BloodGlucose.GlucoseProfile.UNKNOWN);

		// activeGlucoseDisplayUnit must not be null, because refreshViewOnUnitChanged switches on
		// it and a switch on a null enum throws NullPointerException.
		this.activeBloodSubstanceConcentrationDisplayUnit = activeGlucoseDisplayUnit;
		// This only turns the date/time and share button off. Passing false leaves whatever an
		// earlier call set.
		if(hideGlucoseDateTimeAndShare){
			this.glucoseDetailView.setShowMeasureDateTime(false);
			this.glucoseDetailView.setShowShareButton(false);
		}
		
		int returnCode = DISPLAYED_MEASURET_TYPE_NONE;
		if(null != measure){
			MeasureSet glucoseMeasureSet = 
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.GLUCOSE.ordinal());
			
			if(null != glucoseMeasureSet){
				MeasureSet glucoseProfileMeasureSet = 
						MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.GLUCOSE_PROFILE.ordinal());
				// The profile is read only when a glucose set exists. Without a profile set or
				// value the code stays NONE, even though glucose values may still be cached, and
				// hasGlucoseData reports those.
				if(null != glucoseProfileMeasureSet){
					MeasureValue glucoseProfileMeasureValue = 
							MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(glucoseProfileMeasureSet.getId(), MeasurementUnit.ENUM.ordinal());
					if(null != glucoseProfileMeasureValue){
						// a stored profile code of 2 marks a post-meal reading
						if(2.0f == glucoseProfileMeasureValue.getRawValue()){
							this.glucoseInterpreter.setGlucoseProfile(BloodGlucose.GlucoseProfile.POST_MEAL);
							returnCode = DISPLAYED_MEASURET_TYPE_GLUCOSE_POST_MEAL;
						}
						else{
							this.glucoseInterpreter.setGlucoseProfile(BloodGlucose.GlucoseProfile.PRE_MEAL);
							returnCode = DISPLAYED_MEASURET_TYPE_GLUCOSE_PRE_MEAL;
						}
					}
				}
				
				this.glucoseValueInMmolPerL = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(glucoseMeasureSet.getId(), MeasurementUnit.MMOL_PER_L.ordinal());
				this.glucoseValueInMgPerDl = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(glucoseMeasureSet.getId(), MeasurementUnit.MG_PER_DL.ordinal());
			}
			
			MeasureSet cholesterolMeasureSet = 
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.CHOLESTEROL.ordinal());		
			if(null != cholesterolMeasureSet){
				this.cholesterolValueInMmolPerL = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(cholesterolMeasureSet.getId(), MeasurementUnit.MMOL_PER_L.ordinal());
				this.cholesterolValueInMgPerDl = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(cholesterolMeasureSet.getId(), MeasurementUnit.MG_PER_DL.ordinal());
				// This is set after the glucose branch, so cholesterol wins. For example, a
				// measure with post-meal glucose and cholesterol returns
				// DISPLAYED_MEASURET_TYPE_CHOLESTEROL.
				returnCode = DISPLAYED_MEASURET_TYPE_CHOLESTEROL;
			}
		}
		
		// Called inline here, not posted, so both panels show the new measure before fillData
		// returns.
		refreshViewOnUnitChanged();
		
		return returnCode;
	}
	
	private void refreshViewOnUnitChanged(){
		// Both panels are refilled on every call, and any unit other than MMOL_PER_L falls through
		// to the mg/dL values.
		switch(activeBloodSubstanceConcentrationDisplayUnit){
			case MMOL_PER_L:
				this.glucoseDetailView.fillData(this.glucoseInterpreter, this.measure, this.glucoseValueInMmolPerL, activeBloodSubstanceConcentrationDisplayUnit);		
				this.cholesterolDetailView.fillData(this.cholesterolInterpreter, this.measure, this.cholesterolValueInMmolPerL, activeBloodSubstanceConcentrationDisplayUnit);				
				break;
			
			case MG_PER_DL:
			default:
				this.glucoseDetailView.fillData(this.glucoseInterpreter, this.measure, this.glucoseValueInMgPerDl, activeBloodSubstanceConcentrationDisplayUnit);		
				this.cholesterolDetailView.fillData(this.cholesterolInterpreter, this.measure, this.cholesterolValueInMgPerDl, activeBloodSubstanceConcentrationDisplayUnit);				
				break;
		}
	}
	
	public boolean hasGlucoseData(){
		// True if the last fillData found a glucose value in either unit, whatever its profile.
		return (null != this.glucoseValueInMmolPerL || null != this.glucoseValueInMgPerDl);
	}
	
	public boolean hasGlucoseDataFromPostMeal(){
		// Reads the profile that fillData set. After a fill without glucose or profile data the
		// profile is UNKNOWN, so this returns false.
		return BloodGlucose.GlucoseProfile.POST_MEAL.equals(glucoseInterpreter.getGlucoseProfile());
	}
	
	public static interface BloodGlucoseMeterMeasureHistoryDetailViewListener{
		void onToggleUnitButtonClicked(MeasurementUnit concentrationUnit);
	}

}
