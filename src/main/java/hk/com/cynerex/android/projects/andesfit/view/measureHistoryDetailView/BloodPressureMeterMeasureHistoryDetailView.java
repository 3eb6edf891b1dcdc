/*
 * Shows one stored blood-pressure measure in three detail panels: systolic, diastolic and pulse
 * rate. fillData finds each reading's MeasureSet by measure id and subtype, then its MeasureValue
 * in one fixed unit. It fills the matching MeasureValueDetailView with an interpreter built from
 * that set's subtype. A panel whose set or value is missing, or every panel when the measure is
 * null, is filled instead with a default interpreter for its type and a null measure and value, so
 * each call updates all three panels.
 */
package hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView;

import android.content.Context;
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

public class BloodPressureMeterMeasureHistoryDetailView extends LinearLayout{
	
	@SuppressWarnings("unused")
	private static final String TAG = BloodPressureMeterMeasureHistoryDetailView.class.getSimpleName();
	
	private MeasureValueDetailView systolicDetailView;
	private MeasureValueDetailView diastolicDetailView;
	private MeasureValueDetailView pulseRateDetailView;
	
	private Measure measure;

	public BloodPressureMeterMeasureHistoryDetailView(Context context) {
		this(context, null);
	}
	
	public BloodPressureMeterMeasureHistoryDetailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BloodPressureMeterMeasureHistoryDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUIElement(context);
	}
	
	private void initUIElement(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a root, so its layout parameters are built here. The
		// three panels are then looked up inside the inflated view.
		View view = inflater.inflate(R.layout.view_blood_pressure_meter_measure_history_detail, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.0f;
		layoutParams.gravity = Gravity.CENTER;
		view.setLayoutParams(layoutParams);
		this.addView(view);
		
		systolicDetailView = (MeasureValueDetailView) view.findViewById(R.id.systolicDetailView);
		diastolicDetailView = (MeasureValueDetailView) view.findViewById(R.id.diastolicDetailView);
		pulseRateDetailView = (MeasureValueDetailView) view.findViewById(R.id.pulseRateDetailView);
	}
	
	public void fillData(Measure measure, boolean hideDateTimeAndShare){
		this.measure = measure;
		
		// These flags record which panels received real data, so the fallback block at the end
		// knows which ones still need filling.
		boolean hasSystolicData = false;
		boolean hasDiastolicData = false;
		boolean hasPulseRatelData = false;
		
		// Only the systolic panel is affected, and only by turning its date/time and share button
		// off. Passing false keeps whatever an earlier call set.
		if(hideDateTimeAndShare){
			this.systolicDetailView.setShowMeasureDateTime(false);
			this.systolicDetailView.setShowShareButton(false);
		}
		
		if(null != measure){
			MeasureSet systolicMeasureSet = 
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.SYS.ordinal());
			if(null != systolicMeasureSet){
				// Systolic and diastolic are read only in MMHG, and pulse rate only in PER_MINUTE.
				// A value stored in another unit counts as missing.
				MeasureValue systolicMeasureValue = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(systolicMeasureSet.getId(), MeasurementUnit.MMHG.ordinal());
				if(null != systolicMeasureValue){
					// Each real fill gets a fresh interpreter, made from the subtype stored on the
					// set.
					AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(systolicMeasureSet.getMeasurementSubType());
					this.systolicDetailView.fillData(interpreter, measure, systolicMeasureValue);
					hasSystolicData = true;
				}
			}
			
			MeasureSet diastolicMeasureSet = 
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.DIA.ordinal());
			if(null != diastolicMeasureSet){
				MeasureValue diastolicMeasureValue = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(diastolicMeasureSet.getId(), MeasurementUnit.MMHG.ordinal());
				if(null != diastolicMeasureValue){
					AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(diastolicMeasureSet.getMeasurementSubType());
					this.diastolicDetailView.fillData(interpreter, measure, diastolicMeasureValue);
					hasDiastolicData = true;
				}
			}
			
			MeasureSet pulseRateMeasureSet = 
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.PULSE_BLOOD.ordinal());
			if(null != pulseRateMeasureSet){
				MeasureValue pulseRateMeasureValue = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(pulseRateMeasureSet.getId(), MeasurementUnit.PER_MINUTE.ordinal());
				if(null != pulseRateMeasureValue){
					AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(pulseRateMeasureSet.getMeasurementSubType());
					this.pulseRateDetailView.fillData(interpreter, measure, pulseRateMeasureValue);
					hasPulseRatelData = true;
				}
			}
		}
		
		// Fallback fill with a null measure and value, using an interpreter made from the panel's
		// own type because no set exists to supply one. The panel is refilled rather than left
		// with what an earlier call gave it.
		if(!hasSystolicData){
			AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.SYS);
			this.systolicDetailView.fillData(interpreter, null, null);
		}
		
		if(!hasDiastolicData){
			AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.DIA);
			this.diastolicDetailView.fillData(interpreter, null, null);
		}
		
		if(!hasPulseRatelData){
			AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.PULSE_BLOOD);
			this.pulseRateDetailView.fillData(interpreter, null, null);
		}
	}

}
