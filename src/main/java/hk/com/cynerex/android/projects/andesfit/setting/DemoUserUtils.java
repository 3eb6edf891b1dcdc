/*
 * Seeds the local database with three days of made-up readings for one user profile, ending today.
 * Each day gets one Measure per device kind: glucose meter, blood pressure, oximeter, thermometer
 * and scale. Each Measure owns MeasureSets keyed by measurement type, and each set owns one or
 * more MeasureValues in different units. Each reading is a fixed centre, or the profile's weight,
 * plus a random offset of up to 2.5 either way. Converted units are derived from that same reading
 * so they agree, and each record is saved before the records that refer to it.
 */
package hk.com.cynerex.android.projects.andesfit.setting;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodCholesterolStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodGlucoseStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;

import java.util.Calendar;
import java.util.Date;

public class DemoUserUtils {
    /**
     * Reads weight, height, age and sex from the profile, so these need to be set for the weight,
     * BMI and BMR values to make sense. Nothing here removes earlier rows, so repeated calls add
     * more records alongside the existing ones.
     */
    public static void createDummyMeasureRecord(UserProfile userProfile) {
        final MeasureDao measureDao = MeasureDao.getInstance();
        final MeasureSetDao measureSetDao = MeasureSetDao.getInstance();
        final MeasureValueDao measureValueDao = MeasureValueDao.getInstance();

        // Starts two days back at the current time of day. With the one-day step at the end of the
        // loop, the three passes are dated two days ago, yesterday and today.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -2);
        for (int i = 0; i < 3; i++) {
            // Every measure built in one pass uses this timestamp as both its created and modified
            // time.
            final Date testDate = calendar.getTime();


            // Math.random() is in [0, 1), so each offset is in [-2.5, 2.5). For example, a profile
            // weight of 70 kg gives a weight from 67.5 up to just under 72.5.
            float weight = (float) (userProfile.getWeightInKg() + (Math.random() * 5 - 2.5));
            float fat = (float) (20.5 + (Math.random() * 5 - 2.5));
            float bone = (float) (20.5 + (Math.random() * 5 - 2.5));
            float water = (float) (10.5 + (Math.random() * 5 - 2.5));
            float muscle = (float) (15.5 + (Math.random() * 5 - 2.5));

            // The remaining readings use fixed centres instead of profile data; for example,
            // systolic falls between 117.5 and just under 122.5.
            float sys = (float) (120 + (Math.random() * 5 - 2.5));
            float dia = (float) (80 + (Math.random() * 5 - 2.5));
            float pulseBlood = (float) (90 + (Math.random() * 5 - 2.5));
            float spo2 = (float) (90 + (Math.random() * 5 - 2.5));
            float pi = (float) (10 + (Math.random() * 5 - 2.5));
            float glucoceNonFasting = (float) (100 + (Math.random()  * 5 - 2.5));
            float glucoceFasting = (float) (100 + (Math.random() * 5 - 2.5));
            float cholesterol = (float) (100 + (Math.random() * 5 - 2.5));
            // Generated in Fahrenheit, between 90.1 and just under 95.1; the Celsius value stored
            // later is converted from this one.
            float temperatureF = (float) (92.6f + (Math.random() * 5 - 2.5));


            // Depending on the pass, this glucose meter measure carries either a glucose reading
            // or a cholesterol reading.
            final Measure measureGluсose = new Measure();
            measureGluсose.setUserProfile(userProfile);
            measureGluсose.setMeasurementSubType(MeasurementType.BLOOD_GLUCOSE_METER);
            measureGluсose.setCreatedAt(testDate);
            measureGluсose.setModifiedAt(testDate);
            measureDao.save(measureGluсose);

            // Because i runs from 0 to 2, each case runs exactly once. The first pass gets the
            // non-fasting glucose value, the second the fasting value, and the third cholesterol.
            switch (i % 3) {
                case 0: {
                    // The profile set records which kind of glucose reading this is as a unit-less
                    // ENUM value. Here 1.0 goes with the non-fasting value, and 2.0 in the next
                    // case goes with the fasting value.
                    MeasureSet subMeasureSet = new MeasureSet(measureGluсose, MeasurementType.GLUCOSE_PROFILE.ordinal());
                    measureSetDao.save(subMeasureSet);
                    MeasureValue measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.ENUM.ordinal(), 1.0f);
                    measureValueDao.save(measureValue);
                    subMeasureSet = new MeasureSet(measureGluсose, MeasurementType.GLUCOSE.ordinal());
                    measureSetDao.save(subMeasureSet);
                    // One reading is stored twice under the same set: once in mg/dL, then in
                    // mmol/L converted from the same number, so the two units describe one value.
                    measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.MG_PER_DL.ordinal(), glucoceNonFasting);
                    measureValueDao.save(measureValue);
                    measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.MMOL_PER_L.ordinal(), BloodGlucoseStandard.mgPerDLToMmolPerL(glucoceNonFasting));
                    measureValueDao.save(measureValue);
                }
                break;
                case 1: {
                    MeasureSet subMeasureSet = new MeasureSet(measureGluсose, MeasurementType.GLUCOSE_PROFILE.ordinal());
                    measureSetDao.save(subMeasureSet);
                    MeasureValue measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.ENUM.ordinal(), 2.0f);
                    measureValueDao.save(measureValue);
                    subMeasureSet = new MeasureSet(measureGluсose, MeasurementType.GLUCOSE.ordinal());
                    measureSetDao.save(subMeasureSet);
                    measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.MG_PER_DL.ordinal(), glucoceFasting);
                    measureValueDao.save(measureValue);
                    measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.MMOL_PER_L.ordinal(), BloodGlucoseStandard.mgPerDLToMmolPerL(glucoceFasting));
                    measureValueDao.save(measureValue);
                }
                break;
                case 2: {
                    MeasureSet subMeasureSet = new MeasureSet(measureGluсose, MeasurementType.CHOLESTEROL.ordinal());
                    measureSetDao.save(subMeasureSet);
                    // Cholesterol is converted with its own mg/dL to mmol/L method, not the
                    // glucose one.
                    MeasureValue measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.MG_PER_DL.ordinal(), cholesterol);
                    measureValueDao.save(measureValue);
                    measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.MMOL_PER_L.ordinal(), BloodCholesterolStandard.mgPerDLToMmolPerL(cholesterol));
                    measureValueDao.save(measureValue);
                }
                break;
            }
            final Measure measureBloodPressure = new Measure();
            measureBloodPressure.setUserProfile(userProfile);
            measureBloodPressure.setMeasurementSubType(MeasurementType.BLOOD_PRESSURE);
            measureBloodPressure.setCreatedAt(testDate);
            measureBloodPressure.setModifiedAt(testDate);
            measureDao.save(measureBloodPressure);

            // As with the glucose record, each set is built on a measure that has already been
            // saved, and is saved before the values that refer to it.
            MeasureSet subMeasureSet = new MeasureSet(measureBloodPressure, MeasurementType.SYS.ordinal());
            measureSetDao.save(subMeasureSet);
            MeasureValue measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.MMHG.ordinal(), sys);
            measureValueDao.save(measureValue);

            subMeasureSet = new MeasureSet(measureBloodPressure, MeasurementType.DIA.ordinal());
            measureSetDao.save(subMeasureSet);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.MMHG.ordinal(), dia);
            measureValueDao.save(measureValue);

            subMeasureSet = new MeasureSet(measureBloodPressure, MeasurementType.PULSE_BLOOD.ordinal());
            measureSetDao.save(subMeasureSet);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.PER_MINUTE.ordinal(), pulseBlood);
            measureValueDao.save(measureValue);

            final Measure measureOximeter = new Measure();
            measureOximeter.setUserProfile(userProfile);
            measureOximeter.setMeasurementSubType(MeasurementType.OXIMETER);
            measureOximeter.setCreatedAt(testDate);
            measureOximeter.setModifiedAt(testDate);
            measureDao.save(measureOximeter);

            subMeasureSet = new MeasureSet(measureOximeter, MeasurementType.SPO2.ordinal());
            measureSetDao.save(subMeasureSet);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.PERCENTAGE.ordinal(), spo2);
            measureValueDao.save(measureValue);

            subMeasureSet = new MeasureSet(measureOximeter, MeasurementType.PULSE.ordinal());
            measureSetDao.save(subMeasureSet);
            // The oximeter pulse reuses the blood pressure pulse value, so both devices show the
            // same pulse for a given day.
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.PER_MINUTE.ordinal(), pulseBlood);
            measureValueDao.save(measureValue);

            subMeasureSet = new MeasureSet(measureOximeter, MeasurementType.PI.ordinal());
            measureSetDao.save(subMeasureSet);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.PERCENTAGE.ordinal(), pi);
            measureValueDao.save(measureValue);

            final Measure measureTemperature = new Measure();
            measureTemperature.setUserProfile(userProfile);
            measureTemperature.setMeasurementSubType(MeasurementType.TEMPERATURE);
            measureTemperature.setCreatedAt(testDate);
            measureTemperature.setModifiedAt(testDate);
            measureDao.save(measureTemperature);

            subMeasureSet = new MeasureSet(measureTemperature, MeasurementType.TEMPERATURE_BODY.ordinal());
            measureSetDao.save(subMeasureSet);
            // Celsius is converted from the Fahrenheit value and stored first, so the two values
            // under this set describe one reading.
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.DEGREE_CELSIUS.ordinal(), TemperatureStandard.fahrenheitToCelsius(temperatureF));
            measureValueDao.save(measureValue);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.DEGREE_FAHRENHEIT.ordinal(), temperatureF);
            measureValueDao.save(measureValue);

            final Measure measureScale = new Measure();
            measureScale.setUserProfile(userProfile);
            measureScale.setMeasurementSubType(MeasurementType.SCALE);
            measureScale.setCreatedAt(testDate);
            measureScale.setModifiedAt(testDate);
            measureDao.save(measureScale);

            subMeasureSet = new MeasureSet(measureScale, MeasurementType.WEIGHT.ordinal());
            measureSetDao.save(subMeasureSet);
            // Pounds and stones are both derived from this same kilogram value, which keeps the
            // three units consistent.
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.KG.ordinal(), weight);
            measureValueDao.save(measureValue);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.POUND.ordinal(), WeightStandard.kgToPound(weight));
            measureValueDao.save(measureValue);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.STONE.ordinal(), WeightStandard.kgToStone(weight));
            measureValueDao.save(measureValue);

            subMeasureSet = new MeasureSet(measureScale, MeasurementType.BMI.ordinal());
            measureSetDao.save(subMeasureSet);
            // Height is turned from centimetres into metres before the BMI call; for example, 170
            // cm becomes 1.7. The BMR calls below take centimetres instead.
            float bmi = HealthStandard.evaluateBMI(weight, (float) userProfile.getHeightInCm() / 100.0f);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.KG_PER_M2.ordinal(), bmi);
            measureValueDao.save(measureValue);

            subMeasureSet = new MeasureSet(measureScale, MeasurementType.BMR.ordinal());
            measureSetDao.save(subMeasureSet);
            float bmr;
            // The profile's sex chooses the BMR formula. Both formulas take the randomized weight,
            // so BMR varies from day to day along with it.
            if (userProfile.isMale()) {
                bmr = HealthStandard.evaluateBMRForMale(weight, (float) userProfile.getHeightInCm(), userProfile.getAge());
            } else {
                bmr = HealthStandard.evaluateBMRForFemale(weight, (float) userProfile.getHeightInCm(), userProfile.getAge());
            }
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.CALORIES_PER_DAY.ordinal(), bmr);
            measureValueDao.save(measureValue);

            subMeasureSet = new MeasureSet(measureScale, MeasurementType.FAT.ordinal());
            measureSetDao.save(subMeasureSet);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.PERCENTAGE.ordinal(), fat);
            measureValueDao.save(measureValue);

            subMeasureSet = new MeasureSet(measureScale, MeasurementType.BONE.ordinal());
            measureSetDao.save(subMeasureSet);
            // Bone is stored in kilograms, while fat, water and muscle are stored as percentages.
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.KG.ordinal(), bone);
            measureValueDao.save(measureValue);


            subMeasureSet = new MeasureSet(measureScale, MeasurementType.WATER.ordinal());
            measureSetDao.save(subMeasureSet);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.PERCENTAGE.ordinal(), water);
            measureValueDao.save(measureValue);


            subMeasureSet = new MeasureSet(measureScale, MeasurementType.MUSCLE.ordinal());
            measureSetDao.save(subMeasureSet);
            measureValue = new MeasureValue(subMeasureSet, MeasurementUnit.PERCENTAGE.ordinal(), muscle);
            measureValueDao.save(measureValue);

            // Moves the date forward one day for the next pass.
            calendar.add(Calendar.DATE, 1);
        }
    }
}
