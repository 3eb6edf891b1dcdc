/*
 * Checks the device screens that the main activity opens from its sliding menu. For the weighing
 * scale the test covers the last reading and its unit toggle, the week graph with its tapped
 * values, the BMI series, the goal legend, and the buttons that start measuring or manual entry.
 * For the other devices it covers their last reading, their unit toggle and their graph, plus when
 * a tutorial starts and how readings are grouped by day. Readings are put on the server first,
 * then the main screen is opened. Started activities are only read from the shadow's queue and
 * never launched, so each getNextStartedActivity call consumes the intent it checks.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.TutorialPagerActivity;
import hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement.ManualMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.activity.weighingScale.WeighingScaleMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

public class DeviceMainScreenTest extends HistoryTestCase {

    /**
     * Returns the TextView's text trimmed, so each assertion compares the bare figure or title.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /**
     * The goal and the preference are written straight into the app's database before the main
     * screen opens, so the screen finds an active weight-loss goal and still has its tutorial to
     * start.
     */
    @Test
    public void scaleScreenShowsLastReadingWeekGraphAndGoal() {
        serverReading("SCALE", daysAgo(2, 8), "WEIGHT:KG=70,POUND=154.32,STONE=11.02", "BMI:KG_PER_M2=25.7");
        serverReading("SCALE", daysAgo(0, 8), "WEIGHT:KG=68.5,POUND=151.02,STONE=10.79", "BMI:KG_PER_M2=25.2");
        Goal goal = new Goal();
        goal.setId(900);
        goal.setUserProfile(AuthenticatedUser.getInstance().getDefaultUserProfile());
        goal.setTargetMeasurementType(MeasurementType.SCALE);
        goal.setGoalType(GoalType.WEIGHT_LOSS);
        goal.setStartedAt(daysAgo(10, 8));
        goal.setActive(true);
        GoalDao.getInstance().save(goal);
        // The goal holds one value per unit, 65 kg and 143.3 lb, so it has a figure in each unit
        // the screen toggles between.
        GoalValueDao.getInstance().save(new GoalValue(goal, MeasurementUnit.KG.ordinal(), 65));
        GoalValueDao.getInstance().save(new GoalValue(goal, MeasurementUnit.POUND.ordinal(), 143.3f));
        UserProfilePreference preference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        // With the flag cleared, the first visit starts TutorialPagerActivity, which the assertion
        // below reads from the queue.
        preference.setConductedWeighingScaleTutorial(false);
        UserProfilePreferenceDao.getInstance().save(preference);

        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorWeighingScaleView);
        assertEquals(TutorialPagerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the last reading, its unit toggled kg -> lb; the week graph follows the unit
        View weight = main.findViewById(R.id.bodyWeightDetailView);
        // 68.5 kg comes from today's reading, which is newer than the 70 kg one from two days ago,
        // so the latest reading is the one shown.
        assertEquals("68.5", text(weight, R.id.measureValueView));
        weight.findViewById(R.id.toggleMeasureUnitButton).performClick();
        settle();
        // The toggled value is the reading's 151.02 lb, shown with one decimal.
        assertEquals("151.0", text(weight, R.id.measureValueView));
        assertEquals(main.getString(R.string.weighing_scale_graph_y_axis_title_body_weight_in_pound),
                text(main.findViewById(R.id.container), R.id.graphYAxisTitleView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.goalLegendLayout).getVisibility());

        // both readings drawn in the week; a tapped point shows its value
        GraphView graph = main.findViewById(R.id.measureHistoryGraphView);
        // Both readings fall in the current week, so two points are drawn; the first one is the
        // earlier, heavier reading and has the larger value.
        List<PointF> points = drawnPoints(graph);
        assertEquals(2, points.size());
        assertTrue(points.get(0).x < points.get(1).x && points.get(0).y < points.get(1).y);
        // A value label is drawn only after a tap: "154.3" is the earlier reading's 154.32 lb,
        // which shows only once its point is tapped.
        assertTrue(!drawnTexts(graph).contains("154.3"));
        tap(graph, points.get(0));
        assertTrue(drawnTexts(graph).contains("154.3"));

        // the BMI series
        main.findViewById(R.id.showBMISeriesButton).performClick();
        // The BMI series changes the axis title and hides the goal legend, which was visible for
        // the weight series.
        settle();
        assertEquals(main.getString(R.string.weighing_scale_graph_y_axis_title_bmi_unit),
                text(main.findViewById(R.id.container), R.id.graphYAxisTitleView));
        assertEquals(View.GONE, main.findViewById(R.id.goalLegendLayout).getVisibility());
        // Point 1 is today's reading, whose BMI is 25.2.
        tap(graph, drawnPoints(graph).get(1));
        assertTrue(drawnTexts(graph).contains("25.2"));

        // start measuring and manual entry
        main.findViewById(R.id.startMeasureButton).performClick();
        assertEquals(WeighingScaleMeasurementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.addonImageButton).performClick();
        assertEquals(ManualMeasurementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the tutorial shows once
        openFromMenu(main, R.id.navigatorMyHealthView);
        openFromMenu(main, R.id.navigatorWeighingScaleView);
        // Nothing is started on the second visit, because the tutorial was already started once
        // and that intent was consumed above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The thermometer's tutorial flag is cleared before the main screen opens.
     */
    @Test
    public void aScreenLeftBeforeItsTutorialOpensShowsTheTutorialOnTheNextVisit() {
        UserProfilePreference preference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        preference.setConductedThermometerTutorial(false);
        UserProfilePreferenceDao.getInstance().save(preference);
        MainActivity main = openMain();
        main.getSlidingMenu().findViewById(R.id.navigatorThermometerView).performClick();
        // idle() runs only what is due now, unlike settle()'s five seconds, so a delayed start of
        // the tutorial is still pending when the user moves on to the scale screen.
        shadowOf(Looper.getMainLooper()).idle();
        openFromMenu(main, R.id.navigatorWeighingScaleView);
        // The left screen's tutorial is not started, so the queue stays empty.
        assertNull(shadowOf(main).getNextStartedActivity());

        openFromMenu(main, R.id.navigatorThermometerView);
        assertEquals(TutorialPagerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * One reading a day ago for each of four devices, so each graph is expected to draw exactly
     * one point.
     */
    @Test
    public void otherDeviceScreensShowTheirLastReadingInTheToggledUnit() {
        serverReading("TEMPERATURE", daysAgo(1, 7), "TEMPERATURE_BODY:DEGREE_CELSIUS=36.8,DEGREE_FAHRENHEIT=98.24");
        serverReading("BLOOD_GLUCOSE_METER", daysAgo(1, 7), "GLUCOSE:MG_PER_DL=110,MMOL_PER_L=6.1",
                "GLUCOSE_PROFILE:ENUM=1");
        serverReading("BLOOD_PRESSURE", daysAgo(1, 7), "SYS:MMHG=121", "DIA:MMHG=79", "PULSE_BLOOD:PER_MINUTE=66");
        serverReading("OXIMETER", daysAgo(1, 7), "SPO2:PERCENTAGE=97", "PULSE:PER_MINUTE=72", "PI:PERCENTAGE=2.5");
        MainActivity main = openMain();

        openFromMenu(main, R.id.navigatorThermometerView);
        View temperature = main.findViewById(R.id.lastMeasureValueView);
        assertEquals("36.8", text(temperature, R.id.measureValueView));
        temperature.findViewById(R.id.toggleMeasureUnitButton).performClick();
        settle();
        // 98.24 °F shown with one decimal.
        assertEquals("98.2", text(temperature, R.id.measureValueView));
        assertEquals(1, drawnPoints(main.findViewById(R.id.measureHistoryGraphView)).size());

        openFromMenu(main, R.id.navigatorBloodGlucoseMeterView);
        View glucose = main.findViewById(R.id.glucoseDetailView);
        // Glucose shows one decimal ("110.0"), while blood pressure and SpO2 below show whole
        // numbers.
        assertEquals("110.0", text(glucose, R.id.measureValueView));
        glucose.findViewById(R.id.toggleMeasureUnitButton).performClick();
        settle();
        assertEquals("6.1", text(glucose, R.id.measureValueView));
        assertEquals(1, drawnPoints(main.findViewById(R.id.measureHistoryGraphView)).size());

        openFromMenu(main, R.id.navigatorBloodPressureMeterView);
        assertEquals("121", text(main.findViewById(R.id.systolicDetailView), R.id.measureValueView));
        assertEquals("79", text(main.findViewById(R.id.diastolicDetailView), R.id.measureValueView));
        assertEquals(1, drawnPoints(main.findViewById(R.id.measureHistoryGraphView)).size());

        openFromMenu(main, R.id.navigatorOximeterView);
        assertEquals("97", text(main.findViewById(R.id.measureValueOxygenSaturationLevelView), R.id.measureValueView));
        assertEquals(1, drawnPoints(main.findViewById(R.id.measureHistoryGraphView)).size());
    }

    /**
     * Both readings are about three weeks old and none is in the current week; two points are
     * still drawn, so the graphed week follows the last reading rather than today.
     */
    @Test
    public void glucoseOnlyHistoryIsGraphedOnTheWeekOfItsLastReading() {
        serverReading("BLOOD_GLUCOSE_METER", daysAgo(21, 7), "GLUCOSE:MG_PER_DL=100,MMOL_PER_L=5.6",
                "GLUCOSE_PROFILE:ENUM=1");
        serverReading("BLOOD_GLUCOSE_METER", daysAgo(20, 7), "GLUCOSE:MG_PER_DL=104,MMOL_PER_L=5.8",
                "GLUCOSE_PROFILE:ENUM=1");
        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorBloodGlucoseMeterView);
        assertEquals(2, drawnPoints(main.findViewById(R.id.measureHistoryGraphView)).size());
    }

    @Test
    public void readingsOfOneLocalDayAreOnePoint() {
        // 00:30:00.900 and 23:00:00.100 of one local day, on two UTC days in a zone away from UTC
        Date morning = new Date(daysAgo(1, 0).getTime() + 30 * 60000 + 900);
        Date night = new Date(daysAgo(1, 23).getTime() + 100);
        serverReading("SCALE", morning, "WEIGHT:KG=70,POUND=154.32,STONE=11.02");
        serverReading("SCALE", night, "WEIGHT:KG=69,POUND=152.12,STONE=10.87");
        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorWeighingScaleView);
        // The weights 70 and 69 kg differ, yet one point is drawn, because the grouping is by
        // local day and not by UTC day.
        assertEquals(1, drawnPoints(main.findViewById(R.id.measureHistoryGraphView)).size());
    }
}
