/*
 * Shows one stored pulse-oximeter measure in three detail panels: oxygen saturation, perfusion
 * index and pulse rate. fillData queries the measure's MeasureSet for each of the SPO2, PI and
 * PULSE subtypes, then its MeasureValue in the expected unit. It fills the panel with an
 * interpreter made from the set's subtype. Panels left without data get a default interpreter for
 * their type and a null measure and value, so each call refills all three, including when measure
 * is null.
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

public class OximeterMeasureHistoryDetailView extends LinearLayout{

	@SuppressWarnings("unused")
	private static final String TAG = OximeterMeasureHistoryDetailView.class.getSimpleName();
	
	private MeasureValueDetailView measureValueOxygenSaturationLevelView;
	private MeasureValueDetailView measureValuePulseRateView;
	private MeasureValueDetailView measureValuePerfusionIndexView;
	
	private Measure measure;

	public OximeterMeasureHistoryDetailView(Context context) {
		this(context, null);
	}
	
	public OximeterMeasureHistoryDetailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public OximeterMeasureHistoryDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUIElement(context);
	}
	
	private void initUIElement(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout parameters are built here to stretch the content
		// across the width and center it.
		View view = inflater.inflate(R.layout.view_oximeter_measure_history_detail, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.0f;
		layoutParams.gravity = Gravity.CENTER;
		view.setLayoutParams(layoutParams);
		this.addView(view);
		
		measureValueOxygenSaturationLevelView = (MeasureValueDetailView) view.findViewById(R.id.measureValueOxygenSaturationLevelView);
		// The pulse panel's layout id is measureValuePulseView, so any rename in the layout must
		// keep this lookup in step.
		measureValuePulseRateView = (MeasureValueDetailView) view.findViewById(R.id.measureValuePulseView);
		measureValuePerfusionIndexView = (MeasureValueDetailView) view.findViewById(R.id.measureValuePerfusionIndexView);
	}

	public void fillData(Measure measure, boolean hideDateTimeAndShare){
		// Each flag becomes true only after its panel is filled with a real value. The three
		// checks at the end rely on them.
		boolean hasSpo2Data = false;
		boolean hasPiData = false;
		boolean hasPulseRatelData = false;
		
		this.measure = measure;
		
		// Only the saturation panel can hide its date/time and share button, and this only hides
		// them. Passing false keeps an earlier call's setting.
		if(hideDateTimeAndShare){
			this.measureValueOxygenSaturationLevelView.setShowMeasureDateTime(false);
			this.measureValueOxygenSaturationLevelView.setShowShareButton(false);
		}
		
		if(null != measure){
			MeasureSet spo2MeasureSet = 
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.SPO2.ordinal());
			if(null != spo2MeasureSet){
				// SpO2 and perfusion index are both read in PERCENTAGE, so a value saved in any
				// other unit is treated as absent.
				MeasureValue spo2MeasureValue = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(spo2MeasureSet.getId(), MeasurementUnit.PERCENTAGE.ordinal());
				if(null != spo2MeasureValue){
					AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(spo2MeasureSet.getMeasurementSubType());
					this.measureValueOxygenSaturationLevelView.fillData(interpreter, measure, spo2MeasureValue);
					hasSpo2Data = true;
				}
			}
			
			MeasureSet piMeasureSet = 
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.PI.ordinal());
			if(null != piMeasureSet){
				MeasureValue piMeasureValue = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(piMeasureSet.getId(), MeasurementUnit.PERCENTAGE.ordinal());
				if(null != piMeasureValue){
					AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(piMeasureSet.getMeasurementSubType());
					this.measureValuePerfusionIndexView.fillData(interpreter, measure, piMeasureValue);
					hasPiData = true;
				}
			}
			
			MeasureSet pulseRateMeasureSet = 
					MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.PULSE.ordinal());
			if(null != pulseRateMeasureSet){
				MeasureValue pulseRateMeasureValue = 
						MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(pulseRateMeasureSet.getId(), MeasurementUnit.PER_MINUTE.ordinal());
				if(null != pulseRateMeasureValue){
					AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(pulseRateMeasureSet.getMeasurementSubType());
					this.measureValuePulseRateView.fillData(interpreter, measure, pulseRateMeasureValue);
					hasPulseRatelData = true;
				}
			}
		}
		
		// Fallback: a panel with no set, no value or a null measure gets a default interpreter for
		// its own type and null data, so it is refreshed on every call.
		if(!hasSpo2Data){
			AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.SPO2);
			this.measureValueOxygenSaturationLevelView.fillData(interpreter, null, null);
		}
		
		if(!hasPiData){
			AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.PI);
			this.measureValuePerfusionIndexView.fillData(interpreter, null, null);
		}
		
		if(!hasPulseRatelData){
			AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.PULSE);
			this.measureValuePulseRateView.fillData(interpreter, null, null);
		}
	}
}
