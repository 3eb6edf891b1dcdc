/*
 * Saves profiles, measures, measure sets, values and goals through the DAO singletons and checks
 * the queries that pick them by profile, user, type, date, active flag and sync state. The helpers
 * save each record as they build it. Each test sets up rows, runs a query, and compares id lists
 * built by ids(), whose order follows the query result. Records that a query must leave out are
 * placed alongside the expected ones.
 */
package hk.com.cynerex.android.projects.andesfit.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/** The DAOs on Robolectric's SQLite, through DatabaseHelper, as the measure, sync and goal jobs use them. */
public class DaoTest extends AppTestCase {

    /**
     * Type ids are enum ordinals, so the stored values change if MeasurementType is reordered.
     */
    private static final int SCALE = MeasurementType.SCALE.ordinal();

    @Test
    public void measuresByProfileTypeAndDayAndTheirDeletion() {
        UserProfile me = profile(11, 5);
        Measure morning = measure(me, SCALE, day(10, 9), 0, true);
        Measure evening = measure(me, SCALE, day(10, 15), 0, true);
        Measure dayBefore = measure(me, SCALE, day(9, 12), 0, true);
        // An inactive measure on the same day, which the date and chart queries must leave out.
        measure(me, SCALE, day(10, 13), 0, false);
        // Another profile's measure and an oximeter measure, which the profile and type filters
        // must exclude.
        measure(profile(12, 5), SCALE, day(8, 12), 0, true);
        measure(me, MeasurementType.OXIMETER.ordinal(), day(7, 12), 0, true);

        MeasureDao dao = MeasureDao.getInstance();
        // Newest first: evening at 15:00 before morning at 9:00, for a query date of the 10th at
        // noon.
        assertEquals(ids(evening, morning), ids(dao.getMeasurementsOnDate(11, day(10, 12), SCALE)));
        assertEquals(evening.getId(), dao.getLatestMeasure(11, SCALE).getId());
        // Oldest first, and morning is absent: one measure per day is expected here, the day's
        // latest.
        assertEquals(ids(dayBefore, evening), ids(dao.getMeasurementsForChart(11, SCALE)));
        assertEquals(ids(evening), ids(dao.getMeasurementsForChart(11, SCALE, 0)));
        // Two days: the 9th and the 10th; the oximeter and other-profile measures add none.
        assertEquals(2, dao.getDatesWithMeasurement(11, SCALE).size());
        // Morning is the middle of the three active scale measures in date order, whichever
        // direction that order runs.
        assertEquals(ids(morning), ids(dao.getAllByUserProfileIdAndMeasureTypeId(11, 1, 1, Arrays.asList(SCALE))));

        MeasureSetDao setDao = MeasureSetDao.getInstance();
        MeasureValueDao valueDao = MeasureValueDao.getInstance();
        MeasureSet weight = new MeasureSet(morning, MeasurementType.WEIGHT.ordinal());
        setDao.save(weight);
        valueDao.save(new MeasureValue(weight, MeasurementUnit.KG.ordinal(), 70f));
        // Two values in one set, one per unit; the lookup below picks the pound value by its unit
        // id.
        valueDao.save(new MeasureValue(weight, MeasurementUnit.POUND.ordinal(), 154.3f));
        MeasureSet found = setDao.getByMeasureIdAndMeasureSubTypeId(morning.getId(), MeasurementType.WEIGHT.ordinal());
        assertEquals(154.3f, valueDao.getByMeasureSetIdAndMeasureUnitId(found.getId(),
                MeasurementUnit.POUND.ordinal()).getRawValue(), 0.001f);

        dao.deleteById(morning.getId());
        assertNull(dao.getById(morning.getId()));
        // Deleting the measure also removes its set and both values, as these empty lists show.
        assertTrue(setDao.getAll().isEmpty());
        assertTrue(valueDao.getAll().isEmpty());
    }

    @Test
    public void glucoseChartTakesTheActiveReadingsOfItsSubType() {
        UserProfile me = profile(11, 5);
        int meter = MeasurementType.BLOOD_GLUCOSE_METER.ordinal();
        Measure glucose = measure(me, meter, day(10, 9), 0, true);
        // The inactive measure gets a GLUCOSE set too and the last gets CHOLESTEROL, so the chart
        // must drop both.
        Measure deleted = measure(me, meter, day(10, 10), 0, false);
        Measure cholesterol = measure(me, meter, day(10, 11), 0, true);
        for (Measure measure : Arrays.asList(glucose, deleted, cholesterol)) {
            MeasureSetDao.getInstance().save(new MeasureSet(measure, (measure == cholesterol
                    ? MeasurementType.CHOLESTEROL : MeasurementType.GLUCOSE).ordinal()));
        }
        MeasureDao dao = MeasureDao.getInstance();
        int subType = MeasurementType.GLUCOSE.ordinal();
        assertEquals(ids(glucose), ids(dao.getMeasurementsForChartForGlucose(11, meter, subType)));
        assertEquals(ids(glucose), ids(dao.getMeasurementsForChartForGlucose(11, meter, subType, -7)));
    }

    @Test
    public void profilesAndWhatIsLeftToSynchronizePerUser() {
        // Saved before profile 11, yet getFirstByUserId(5) is expected to give 11.
        UserProfile second = profile(13, 5);
        UserProfile me = profile(11, 5);
        me.setSynchronized(true);
        UserProfileDao profiles = UserProfileDao.getInstance();
        // Saving again updates the row, leaving profile 13 as user 5's only unsynchronized
        // profile.
        profiles.save(me);
        UserProfile otherUsers = profile(12, 6);
        assertEquals(11, profiles.getFirstByUserId(5).getId());
        // Profile 12 belongs to user 6, so the pair lookup finds nothing.
        assertNull(profiles.getByIdAndUserId(12, 5));
        assertEquals(1, profiles.countUnsynchronizedProfileByUserId(5));

        // OFFLINE_RECORD_REMOTE_ID marks a measure not yet on the server; the others carry remote
        // ids 7 to 10.
        Measure local = measure(me, SCALE, day(10, 9), Measure.OFFLINE_RECORD_REMOTE_ID, true);
        measure(me, SCALE, day(10, 10), 7, true);
        Measure removed = measure(me, SCALE, day(10, 11), 8, false);
        measure(second, SCALE, day(10, 11), 9, true);
        measure(otherUsers, SCALE, day(10, 12), 10, true);
        MeasureDao dao = MeasureDao.getInstance();
        // Only the offline active measure is expected, not the synced one with remote id 7 nor the
        // inactive one.
        assertEquals(ids(local), ids(dao.getUnsynchronizedActiveMeasurements(11, 10)));
        assertEquals(ids(removed), ids(dao.getDeletedMeasurements(11, 10)));
        assertTrue(profiles.hasUnsynchronizedMeasureByUserId(5));
        assertFalse(profiles.hasUnsynchronizedMeasureByUserId(6));

        // Removes profile 11's measures that have remote ids, keeping the offline one; profile
        // 13's measure stays.
        dao.clearRemoteMeasureByProfileId(11);
        assertEquals(ids(local), ids(dao.getAllByUserProfileIdAndMeasureTypeId(11, 0, 0, null)));
        assertEquals(1, dao.getAllByUserProfileIdAndMeasureTypeId(13, 0, 0, null).size());
    }

    @Test
    public void activeGoalAndNotificationCount() {
        UserProfile me = profile(11, 5);
        goal(1, me, GoalType.WEIGHT_LOSS, day(1, 12), true, true);
        goal(2, me, GoalType.WEIGHT_LOSS, day(5, 12), true, false);
        goal(3, me, GoalType.WEIGHT_GAIN, day(9, 12), true, false);
        goal(4, me, GoalType.WEIGHT_LOSS, day(10, 12), false, false);
        // Goal 1 is acknowledged, goal 4 inactive and goal 5 belongs to another profile.
        goal(5, profile(12, 5), GoalType.WEIGHT_LOSS, day(10, 12), true, false);
        GoalDao goals = GoalDao.getInstance();
        // Among profile 11's active WEIGHT_LOSS goals, goal 2 (started on the 5th) is expected
        // over goal 1 (the 1st); CHEST_GAIN matches none.
        assertEquals(2, goals.getActiveGoalByUserProfileIdAndGoalTypeIds(11,
                Arrays.asList(GoalType.WEIGHT_LOSS.ordinal(), GoalType.CHEST_GAIN.ordinal())).getId());
        // Goals 2 and 3 are the active, unacknowledged goals of profile 11.
        assertEquals(2, goals.getNotificationCount(11));
    }

    private static UserProfile profile(int id, int userId) {
        UserProfile profile = new UserProfile(userId);
        profile.setId(id);
        UserProfileDao.getInstance().save(profile);
        return profile;
    }

    private static Measure measure(UserProfile profile, int type, Date createdAt, int remoteId, boolean active) {
        Measure measure = new Measure(remoteId, profile, type, createdAt, createdAt);
        // Set before save so that the flag is part of the stored row.
        measure.setActive(active);
        MeasureDao.getInstance().save(measure);
        return measure;
    }

    private static void goal(int id, UserProfile profile, GoalType type, Date startedAt, boolean active, boolean acknowledged) {
        Goal goal = new Goal();
        goal.setId(id);
        goal.setUserProfile(profile);
        goal.setGoalType(type);
        goal.setStartedAt(startedAt);
        goal.setActive(active);
        goal.setGoalStatusAcknowledged(acknowledged);
        GoalDao.getInstance().save(goal);
    }

    /**
     * The given day of March 2024 near the given hour, on that date both in UTC and locally
     * (see sameDateInUtc).
     */
    private static Date day(int dayOfMonth, int hour) {
        Calendar calendar = Calendar.getInstance();
        // Drops the current time's minutes, seconds and milliseconds so only the fields set below
        // remain.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, dayOfMonth, hour, 0);
        return sameDateInUtc(calendar.getTime());
    }

    private static List<Integer> ids(Measure... measures) {
        return ids(Arrays.asList(measures));
    }

    /**
     * Keeps the order given, so comparing with ids(Measure...) checks the query's order as well as
     * its members.
     */
    private static List<Integer> ids(List<Measure> measures) {
        List<Integer> ids = new ArrayList<>();
        for (Measure measure : measures) {
            ids.add(measure.getId());
        }
        return ids;
    }
}
