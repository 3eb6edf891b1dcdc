/*
 * Stores and reads Measure rows through one ORMLite Dao taken from DatabaseHelper. Each method
 * that calls the Dao catches SQLException, logs it under TAG and returns an empty list, null or
 * false, or nothing for void methods. The chart methods first check getLatestMeasure and then run
 * a raw SQLite query that groups rows by local calendar day. They collect the id column of each
 * result row and reload the full objects through getAllByIds, so results come back ordered by
 * createdAt ascending. The sync helpers select rows by remoteId, where 0 marks a row not yet on
 * the server, and by isActive, where false marks a row deleted locally. deleteById removes the
 * measure's sets through MeasureSetDao before the measure itself.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MeasureDao {

    private static final String TAG = MeasureDao.class.getSimpleName();
    /**
     * Keyed by Integer id; the builder queries, the raw SQL and the deletes below all run through
     * this one Dao.
     */
    private Dao<Measure, Integer> dao;
    private static MeasureDao instance = null;

    /**
     * Built on first call from the application context and reused after that; the public
     * constructor can still create further instances, each with its own Dao reference.
     */
    public static MeasureDao getInstance() {
        if (instance == null) {
            instance = new MeasureDao(MainApplication.getAppContext());
        }

        return instance;
    }

    public MeasureDao(Context context) {
        // Takes the Measure Dao from the DatabaseHelper instance obtained for this context.
        this.dao = DatabaseHelper.getInstance(context).getMeasureDao();
    }

    public void refresh(Measure measure) {
        try {
            // Reloads the object's fields from its row by id; on failure the object is left as it
            // was and only a log line is written.
            dao.refresh(measure);
        } catch (SQLException e) {
            Log.e(TAG, "unable to refresh data", e);
        }
    }

    public void save(Measure measure) {
        try {
            // createOrUpdate inserts when no row has the object's id and updates that row
            // otherwise; failures are only logged, so the caller cannot tell whether the row was
            // written.
            dao.createOrUpdate(measure);
        } catch (SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    public void saveMany(final List<Measure> measures) {
        // Rows are saved one at a time with no transaction, and save already catches SQLException,
        // so this catch sees only other runtime exceptions (for example a null list); items saved
        // before such an exception stay saved.
        try {
            for (Measure measure : measures) {
                save(measure);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to create data", e);
        }
    }

    public List<Measure> getAll() {
        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            // Ascending, so the oldest measure comes first; an empty list also stands for a failed
            // query.
            query.orderBy("createdAt", true);
            return query.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    public List<Measure> getAllByIds(List<Integer> ids) {
        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            // The order of the returned list comes from the createdAt sort on the next line, not
            // from the order of ids; the chart methods rely on this to get time order back.
            query.where().in("id", ids);
            query.orderBy("createdAt", true);

            return query.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    public List<Measure> getMeasurementsForChart(int userProfileId, int measureTypeId) {
        try {
            // Only used as a gate: with no active measure of this type for the profile, no raw
            // query runs and an empty list is returned.
            Measure latestRecord = getLatestMeasure(userProfileId, measureTypeId);
            if (latestRecord != null) {
                // createdAt is stored in milliseconds, so it is divided by 1000 before
                // 'unixepoch'; the day is taken in the device time zone, e.g. 1700000000000
                // becomes '2023/11/14' in UTC.
                String getMeasurementsOnSpecificDateQuery =
                        "SELECT m1.userProfile_id, m1.measureTypeId, m1.createdAt, m1.id" +
                                " FROM measure m1 " +
                                " INNER JOIN ( " +
                                "SELECT userProfile_id, measureTypeId, " +
                                "strftime('%Y/%m/%d', datetime(createdAt/1000, 'unixepoch', 'localtime')) AS formatted_created_at, " +
                                "MAX(createdAt) AS max_created_at " +
                                "FROM measure WHERE userProfile_id = " +
                                String.valueOf(userProfileId) + " AND measureTypeId" +
                                " = " + measureTypeId + " AND isActive = 1 " +
                                " GROUP BY userProfile_id, " +
                                "measureTypeId, formatted_created_at ) AS m2 " +
                                "ON m1.userProfile_id = m2.userProfile_id" +
                                " AND m1.measureTypeId = m2.measureTypeId" +
                                " AND m1.createdAt = m2.max_created_at " +
                                "ORDER BY m1.userProfile_id, m1." +
                                "measureTypeId, m1.createdAt";

                // The query keeps, for each local day, the measure whose createdAt equals that
                // day's maximum; for example, active readings at 08:00, 12:00 and 20:00 on one day
                // yield only the 20:00 row. queryRaw returns every column as a String.
                GenericRawResults<String[]> rawResults = dao.queryRaw(getMeasurementsOnSpecificDateQuery);
                List<String[]> results = rawResults.getResults();

                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < results.size(); i++) {
                    // Index 3 is m1.id, the fourth column of the SELECT list; reordering that list
                    // means changing this index in every method that reads results this way.
                    ids.add(Integer.valueOf(results.get(i)[3]));
                }

                // Reloads the ids as full Measure objects; the raw rows carry only four columns.
                return getAllByIds(ids);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    // Include Measure Sub Type ID
    public List<Measure> getMeasurementsForChartIncludeSubType(int userProfileId, int measureTypeId, int measureSubTypeId) {
        try {
            Measure latestRecord = getLatestMeasure(userProfileId, measureTypeId);
            if (latestRecord != null) {
                // Same latest-per-day query, but the subquery joins measureset and tests
                // MS.measureSubTypeId, so only measures with a set of that sub type count toward a
                // day's maximum. The gate above checks type only, so it can pass and still yield
                // an empty list.
                String getMeasurementsOnSpecificDateQuery =
                        "SELECT m1.userProfile_id, m1.measureTypeId, m1.createdAt, m1.id" +
                                " FROM measure m1 " +
                                " INNER JOIN ( " +
                                "SELECT M.userProfile_id AS userProfile_id, "
                                + "M.measureTypeId AS measureTypeId, "
                                + "strftime('%Y/%m/%d', datetime(M.createdAt/1000, 'unixepoch', 'localtime')) AS formatted_created_at, "
                                + "MAX(M.createdAt) AS max_created_at "
                                + "FROM measure M "
                                + "LEFT JOIN measureset MS ON MS.measure_id = M.id "
                                + " WHERE userProfile_id = " + String.valueOf(userProfileId)
                                + " AND M.measureTypeId = " + measureTypeId
                                + " AND M.isActive = 1 "
                                + " AND MS.measureSubTypeId = " + measureSubTypeId
                                + " GROUP BY userProfile_id, measureTypeId"
                                + ", formatted_created_at ) AS m2 "
                                + "ON m1.userProfile_id = m2.userProfile_id"
                                + " AND m1.measureTypeId = m2.measureTypeId"
                                + " AND m1.createdAt = m2.max_created_at "
                                + "ORDER BY m1.userProfile_id, m1.measureTypeId"
                                + ", m1.createdAt";

                GenericRawResults<String[]> rawResults = dao.queryRaw(getMeasurementsOnSpecificDateQuery);
                List<String[]> results = rawResults.getResults();

                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < results.size(); i++) {
                    ids.add(Integer.valueOf(results.get(i)[3]));
                }

                // Ids become full objects sorted by createdAt ascending, as in the method above.
                return getAllByIds(ids);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    /**
     * Like the sub type variant above, with a cutoff day taken relative to the day of the latest
     * active measure of this type.
     */
    public List<Measure> getMeasurementsForChartIncludeSubType(int userProfileId, int measureTypeId, int measureSubTypeId, int latestDays) {
        try {
            Measure latestRecord = getLatestMeasure(userProfileId, measureTypeId);
            if (latestRecord != null) {
                Calendar calendar = Calendar.getInstance();
                // A null createdAt leaves the calendar at the current time, so the cutoff is then
                // counted from today.
                if (latestRecord.getCreatedAt() != null) {
                    calendar.setTime(latestRecord.getCreatedAt());
                }

                // Moves the calendar to local midnight on the latest day, so the day offset below
                // starts from the start of that day.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                // For example, a latest record at 2023/11/14 20:30 with latestDays = -6 gives
                // 2023/11/08; a positive value moves the cutoff past the latest day, so no rows
                // pass.
                calendar.add(Calendar.DATE, latestDays);
                // Locale.US keeps the digits ASCII, so the string has the same zero-padded
                // yyyy/MM/dd form as the strftime output; with that form, comparing strings gives
                // the same order as comparing dates.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                // The cutoff is formatted in the device time zone, as are the days it is compared
                // with.
                String filterDateString = simpleDateFormat.format(calendar.getTime());
                // The cutoff sits in the outer ON clause and tests m1's own local day, so whole
                // days before it drop out after the per-day maxima are found.
                String getMeasurementsOnSpecificDateQuery =
                        "SELECT m1.userProfile_id, m1.measureTypeId, m1.createdAt, m1.id" +
                                " FROM measure m1 " +
                                " INNER JOIN ( " +
                                "SELECT M.userProfile_id AS userProfile_id, "
                                + "M.measureTypeId AS measureTypeId, "
                                + "strftime('%Y/%m/%d', datetime(M.createdAt/1000, 'unixepoch', 'localtime')) AS formatted_created_at, "
                                + "MAX(M.createdAt) AS max_created_at "
                                + "FROM measure M "
                                + "LEFT JOIN measureset MS ON MS.measure_id = M.id "
                                + " WHERE userProfile_id = " + String.valueOf(userProfileId)
                                + " AND M.measureTypeId = " + measureTypeId
                                + " AND M.isActive = 1 "
                                + " AND MS.measureSubTypeId = " + measureSubTypeId
                                + " GROUP BY userProfile_id, measureTypeId"
                                + ", formatted_created_at ) AS m2 "
                                + "ON m1.userProfile_id = m2.userProfile_id"
                                + " AND m1.measureTypeId = m2.measureTypeId"
                                + " AND m1.createdAt = m2.max_created_at "
                                + "AND strftime('%Y/%m/%d', datetime(m1.createdAt/1000, 'unixepoch', 'localtime')) >= '" + filterDateString + "' "
                                + "ORDER BY m1.userProfile_id, m1.measureTypeId"
                                + ", m1.createdAt";

                GenericRawResults<String[]> rawResults = dao.queryRaw(getMeasurementsOnSpecificDateQuery);
                List<String[]> results = rawResults.getResults();

                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < results.size(); i++) {
                    ids.add(Integer.valueOf(results.get(i)[3]));
                }

                return getAllByIds(ids);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    /**
     * No MAX here: the subquery only lists days, and the outer join matches on profile, type and
     * day, keeping active m1 rows of the sub type, so every such row on those days comes back.
     */
    public List<Measure> getMeasurementsForChartForGlucose(int userProfileId, int measureTypeId, int measureSubTypeId) {
        try {
            Measure latestRecord = getLatestMeasure(userProfileId, measureTypeId);
            if (latestRecord != null) {
                // The sub type is applied twice: in the subquery, which picks the days, and again
                // on m1 through the IN subquery, so a day's readings of other sub types are not
                // returned. For example, sub type readings at 07:00 and 19:00 on one day both come
                // back.
                String getMeasurementsOnSpecificDateQuery =
                        "SELECT m1.userProfile_id, m1.measureTypeId, m1.createdAt, m1.id" +
                                " FROM measure m1 " +
                                " INNER JOIN ( " +
                                "SELECT M.userProfile_id AS userProfile_id, "
                                + "M.measureTypeId AS measureTypeId, "
                                + "strftime('%Y/%m/%d', datetime(M.createdAt/1000, 'unixepoch', 'localtime')) AS formatted_created_at "
                                + " FROM measure M "
                                + "LEFT JOIN measureset MS ON MS.measure_id = M.id "
                                + " WHERE userProfile_id = " + String.valueOf(userProfileId)
                                + " AND M.measureTypeId = " + measureTypeId
                                + " AND M.isActive = 1 "
                                + " AND MS.measureSubTypeId = " + measureSubTypeId
                                + " GROUP BY userProfile_id, measureTypeId"
                                + ", formatted_created_at ) AS m2 "
                                + " ON m1.userProfile_id = m2.userProfile_id"
                                + " AND m1.measureTypeId = m2.measureTypeId"
                                + " AND strftime('%Y/%m/%d', datetime(m1.createdAt/1000, 'unixepoch', 'localtime')) = m2.formatted_created_at"
                                + " AND m1.isActive = 1"
                                + " AND m1.id IN (SELECT measure_id FROM measureset WHERE measureSubTypeId = ?)"
                                + " "
                                + " ORDER BY m1.userProfile_id, m1.measureTypeId"
                                + ", m1.createdAt";

                // The only ? placeholder, inside the IN subquery, is bound to measureSubTypeId
                // through the queryRaw arguments.
                GenericRawResults<String[]> rawResults = dao.queryRaw(getMeasurementsOnSpecificDateQuery, String.valueOf(measureSubTypeId));
                List<String[]> results = rawResults.getResults();

                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < results.size(); i++) {
                    ids.add(Integer.valueOf(results.get(i)[3]));
                }

                return getAllByIds(ids);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    /**
     * Returns every active reading of the sub type, as in the three-argument form, restricted to
     * days on or after the cutoff built the same way as in the latestDays variant above.
     */
    public List<Measure> getMeasurementsForChartForGlucose(int userProfileId, int measureTypeId, int measureSubTypeId, int latestDays) {
        try {
            Measure latestRecord = getLatestMeasure(userProfileId, measureTypeId);
            if (latestRecord != null) {
                Calendar calendar = Calendar.getInstance();
                if (latestRecord.getCreatedAt() != null) {
                    calendar.setTime(latestRecord.getCreatedAt());
                }

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                calendar.add(Calendar.DATE, latestDays);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                String filterDateString = simpleDateFormat.format(calendar.getTime());
                // The cutoff is ANDed into the ON clause after the sub type test and compares m1's
                // local day string with filterDateString.
                String getMeasurementsOnSpecificDateQuery =
                        "SELECT m1.userProfile_id, m1.measureTypeId, m1.createdAt, m1.id" +
                                " FROM measure m1 " +
                                " INNER JOIN ( " +
                                "SELECT M.userProfile_id AS userProfile_id, "
                                + "M.measureTypeId AS measureTypeId, "
                                + "strftime('%Y/%m/%d', datetime(M.createdAt/1000, 'unixepoch', 'localtime')) AS formatted_created_at "
                                + " FROM measure M "
                                + "LEFT JOIN measureset MS ON MS.measure_id = M.id "
                                + " WHERE userProfile_id = " + String.valueOf(userProfileId)
                                + " AND M.measureTypeId = " + measureTypeId
                                + " AND M.isActive = 1 "
                                + " AND MS.measureSubTypeId = " + measureSubTypeId
                                + " GROUP BY userProfile_id, measureTypeId"
                                + ", formatted_created_at ) AS m2 "
                                + " ON m1.userProfile_id = m2.userProfile_id"
                                + " AND m1.measureTypeId = m2.measureTypeId"
                                + " AND strftime('%Y/%m/%d', datetime(m1.createdAt/1000, 'unixepoch', 'localtime')) = m2.formatted_created_at"
                                + " AND m1.isActive = 1"
                                + " AND m1.id IN (SELECT measure_id FROM measureset WHERE measureSubTypeId = ?)"
                                + " "
                                + " AND strftime('%Y/%m/%d', datetime(m1.createdAt/1000, 'unixepoch', 'localtime')) >= '" + filterDateString + "' "
                                + "ORDER BY m1.userProfile_id, m1.measureTypeId"
                                + ", m1.createdAt";

                GenericRawResults<String[]> rawResults = dao.queryRaw(getMeasurementsOnSpecificDateQuery, String.valueOf(measureSubTypeId));
                List<String[]> results = rawResults.getResults();

                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < results.size(); i++) {
                    ids.add(Integer.valueOf(results.get(i)[3]));
                }

                return getAllByIds(ids);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    /**
     * Latest reading per local day, as in the two-argument form, limited to days on or after a
     * cutoff computed from the latest record's day plus latestDays.
     */
    public List<Measure> getMeasurementsForChart(int userProfileId, int measureTypeId, int latestDays) {
        try {
            Measure latestRecord = getLatestMeasure(userProfileId, measureTypeId);
            if (latestRecord != null) {
                Calendar calendar = Calendar.getInstance();
                if (latestRecord.getCreatedAt() != null) {
                    calendar.setTime(latestRecord.getCreatedAt());
                }

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                calendar.add(Calendar.DATE, latestDays);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                String filterDateString = simpleDateFormat.format(calendar.getTime());

                // Here the cutoff is placed in the subquery's WHERE, on the day string, rather
                // than in the outer ON as in the sub type variants. GROUP BY omits userProfile_id,
                // which the WHERE already fixes to one value.
                String getMeasurementsOnSpecificDateQuery =
                        "SELECT m1.userProfile_id, m1.measureTypeId, m1.createdAt, m1.id" +
                                " FROM measure m1 " +
                                " INNER JOIN ( " +
                                "SELECT measureTypeId, " +
                                "strftime('%Y/%m/%d', datetime(createdAt/1000, 'unixepoch', 'localtime')) AS formatted_created_at, " +
                                "MAX(createdAt) AS max_created_at, userProfile_id" +
                                " FROM measure WHERE userProfile_id = " +
                                String.valueOf(userProfileId) + " AND measureTypeId = "
                                + measureTypeId + " AND isActive = 1 " + " AND formatted_created_at >= '" + filterDateString + "' " +
                                "GROUP BY measureTypeId, formatted_created_at) AS m2 ON " +
                                "m1.userProfile_id = m2.userProfile_id" +
                                " AND m1.measureTypeId = m2.measureTypeId" +
                                " AND m1.createdAt = m2.max_created_at " +
                                "ORDER BY m1.userProfile_id, m1.measureTypeId, m1.createdAt";

                GenericRawResults<String[]> rawResults = dao.queryRaw(getMeasurementsOnSpecificDateQuery);
                List<String[]> results = rawResults.getResults();

                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < results.size(); i++) {
                    ids.add(Integer.valueOf(results.get(i)[3]));
                }

                return getAllByIds(ids);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    /**
     * Active measures for one profile, newest first, optionally paged: with limit 20 and offset 40
     * the call returns rows 41 to 60. A null or empty measureTypeIds matches any type.
     */
    public List<Measure> getAllByUserProfileIdAndMeasureTypeId(int userProfileId, long limit, long offset, List<Integer> measureTypeIds) {
        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            Where<Measure, Integer> where = query.where().eq("userProfile_id", userProfileId)
                    .and().eq("isActive", true);
            if (measureTypeIds != null && measureTypeIds.size() > 0) {
                where.and().in("measureTypeId", measureTypeIds);
            }

            // A limit of 0 or less fetches all rows, and the offset is then ignored too.
            if (limit > 0) {
                query.limit(limit);
                query.offset(offset);
            }
            query.orderBy("createdAt", false);

            return query.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    public List<Measure> getMeasurementsOnDate(int userProfileId, Date date, int measureTypeId) {
        // date must not be null, because date.getTime() is read twice below. The deprecated
        // setters work in the device time zone, so the bounds are that local day's 00:00:00 and
        // 23:59:59.
        Date starting = new Date();
        starting.setTime(date.getTime());
        starting.setHours(0);
        starting.setMinutes(0);
        starting.setSeconds(0);

        Date ending = new Date();
        ending.setTime(date.getTime());
        ending.setHours(23);
        ending.setMinutes(59);
        ending.setSeconds(59);

        return getMeasurementsBetweenDates(userProfileId, starting, ending, measureTypeId);
    }

    public List<Measure> getMeasurementsBetweenDates(int userProfileId, Date starting, Date ending, int measureTypeId) {
        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            // between includes both ends, so measures stamped exactly at starting or ending are
            // returned; results are newest first.
            query.where().eq("userProfile_id", userProfileId)
                    .and().eq("measureTypeId", measureTypeId).and()
                    .eq("isActive", true).and()
                    .between("createdAt", starting, ending);
            query.orderBy("createdAt", false);
            return query.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    /**
     * Days are computed in local time by SQLite and parsed back with the deprecated Date(String)
     * constructor, which reads 'yyyy/MM/dd' as local midnight.
     */
    public List<Date> getDatesWithMeasurement(int userProfileId, int measureTypeId) {
        try {
            List<Date> list = new ArrayList<Date>();
            // DISTINCT gives each local day once; the query has no ORDER BY, so the order of the
            // dates is not fixed by it.
            String getDatesWithMeasurementQuery = "SELECT DISTINCT strftime('%Y/%m/%d', datetime(createdAt/1000, 'unixepoch', 'localtime')) FROM measure WHERE userProfile_id = " +
                    userProfileId + " AND measureTypeId = " + measureTypeId + " AND isActive = 1";
            GenericRawResults<String[]> rawResults = dao.queryRaw(getDatesWithMeasurementQuery);

            List<String[]> results = rawResults.getResults();
            for (int i = 0; i < results.size(); i++) {
                String[] ss = results.get(i);
                // Column 0 is the only selected column, the day string.
                list.add(new Date(ss[0]));
            }

            return list;
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Date>();
    }

    // just cap the number of records
    public List<Measure> getUnsynchronizedActiveMeasurements(int userProfileId, long size) {
        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            // Rows never sent to the server (remoteId 0) that are still active, oldest first and
            // at most size of them.
            query.where().eq("userProfile_id", userProfileId)
                    .and().eq("remoteId", 0)
                    .and().eq("isActive", true);
            query.limit(size); // limit the size
            query.orderBy("createdAt", true);
            return query.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    public boolean hasUnsynchronizedMeasurements(int userProfileId) {
        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            Where<Measure, Integer> where = query.where();
            // never synchronized, or deleted locally
            where.and(where.eq("userProfile_id", userProfileId),
                    where.or(where.eq("remoteId", 0),
                            where.eq("isActive", false)));
            // A single matching row decides the answer, so only the first row is fetched; a failed
            // query also gives false.
            Measure measure = query.queryForFirst();

            return measure != null;
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return false;
    }

    // just cap the number of records
    public List<Measure> getDeletedMeasurements(int userProfileId, long size) {
        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            // Inactive rows of the profile, oldest first and at most size of them; they stay in
            // the table until one of the delete methods removes them.
            query.where().eq("userProfile_id", userProfileId)
                    .and().eq("isActive", false);
            query.limit(size); // limit the size
            query.orderBy("createdAt", true);

            return query.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Measure>();
    }

    public Measure getById(int id) {
        try {
            // null means either no row with this id or a failed query.
            Measure measure = dao.queryForId(id);
            return measure;
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    public Measure getByRemoteId(int remoteId) {
        // 0 is invalid remote id and shouldn't be querying
        if (remoteId <= 0) {
            Log.e(TAG, "This method only permits retrieving ONE Measure which has been synchronized to server");
            return null;
        }

        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            query.where().eq("remoteId", remoteId);
            // Returns the first row if several share the remote id.
            return query.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    public Measure getLatestMeasure(int userProfileId, int measurementTypeId) {
        try {
            QueryBuilder<Measure, Integer> query = dao.queryBuilder();
            // Newest active measure of this profile and type; the chart methods use it both as a
            // gate and as the anchor for their day cutoff.
            query.where().eq("userProfile_id", userProfileId)
                    .and().eq("measureTypeId", measurementTypeId)
                    .and().eq("isActive", true);
            query.orderBy("createdAt", false);

            return query.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    public void deleteById(int id) {
        try {
            // Sets and their values are removed before the measure row. MeasureSetDao logs its own
            // SQLExceptions, so if that step fails the measure row is still deleted.
            MeasureSetDao.getInstance().deleteByMeasureId(id);
            dao.deleteById(id);
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteByRemoteId(int remoteId) {
        // Goes through getByRemoteId, so a non-positive remoteId or an unknown one deletes
        // nothing; a found measure is deleted along with its sets.
        Measure measure = getByRemoteId(remoteId);
        if (measure != null) {
            deleteById(measure.getId());
        }
    }

    public void deleteByProfileId(int userProfileId) {
        try {
            // One bulk DELETE on measure rows only; unlike deleteById, it does not remove the
            // matching measureset or value rows.
            DeleteBuilder<Measure, Integer> db = dao.deleteBuilder();
            db.where().eq("userProfile_id", userProfileId);
            db.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void clearRemoteMeasureByProfileId(int userProfileId) {
        try {
            // don't delete any local measure, only those synchronized (remoteId != 0)
            DeleteBuilder<Measure, Integer> db = dao.deleteBuilder();
            // Rows with remoteId 0, which have not yet been uploaded, survive; as with
            // deleteByProfileId, their sets are left in place.
            db.where().eq("userProfile_id", userProfileId).and()
                    .ne("remoteId", 0);
            db.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteAll() {
        try {
            DeleteBuilder<Measure, Integer> db = dao.deleteBuilder();
            // The condition holds for each row that has an id, so every measure row is removed;
            // sets and values are not touched.
            db.where().isNotNull("id");
            db.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }
}
