/*
 * Keeps one shared ORMLite helper for the app's SQLite file. getInstance builds it on first use,
 * Android calls onCreate when the file is new and onUpgrade when DATABASE_VERSION grows, and the
 * typed getters hand out a DAO for each model. onCreate walks TABLES in order and onUpgrade walks
 * it backwards to drop, so the array order drives both paths. SQL failures in all of these are
 * rethrown unchecked rather than returned.
 */
package hk.com.cynerex.android.projects.andesfit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.PendingCheckpoint;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;

import java.sql.SQLException;

/**
 * ORMLite open helper holding the app's tables. Table names come from the models: UserProfile and
 * Measure name theirs, the others default to the class name. An upgrade drops and recreates all
 * tables.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "andesfit.db";
    /**
     * Raising this makes Android call onUpgrade on the next open, which wipes every table listed
     * below.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Parents come before children, so foreign keys point at existing tables.
     */
    private static final Class<?>[] TABLES = {
            UserProfile.class,
            UserProfilePreference.class,
            Measure.class,
            MeasureSet.class,
            MeasureValue.class,
            GoalMeasureSet.class,
            GoalMeasureValue.class,
            Goal.class,
            GoalValue.class,
            PendingCheckpoint.class
    };

    /**
     * The one helper shared by all callers; nothing in this class sets it back to null.
     */
    private static DatabaseHelper instance;

    /**
     * Synchronized so two threads racing on the first call cannot build two helpers over the same
     * file. The application context is kept so the static field holds no activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    private DatabaseHelper(Context context) {
        // A null cursor factory lets SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // The if-not-exists form lets onCreate run again after onUpgrade without failing
                // on any table the drop loop left in place.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to create tables", e);
            // onCreate cannot throw the checked SQLException, so the failure is wrapped and aborts
            // the open that triggered it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Reverse order drops child tables before the parents they reference, e.g.
            // PendingCheckpoint first and UserProfile last.
            for (int i = TABLES.length - 1; i >= 0; i--) {
                // true makes dropTable ignore errors such as a table that does not exist, so one
                // missing table does not stop the rest.
                TableUtils.dropTable(connectionSource, TABLES[i], true);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to drop tables", e);
            throw new RuntimeException(e);
        }
        // Every row is lost here; the upgrade rebuilds the schema empty rather than migrating
        // data.
        onCreate(database, connectionSource);
    }

    /**
     * Shared by all the getters below. It turns getDao's checked SQLException into an unchecked
     * one, so callers need no try blocks.
     */
    private <T> Dao<T, Integer> dao(Class<T> clazz) {
        try {
            return getDao(clazz);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<UserProfile, Integer> getUserProfileDao() {
        return dao(UserProfile.class);
    }

    public Dao<UserProfilePreference, Integer> getUserProfilePreferenceDao() {
        return dao(UserProfilePreference.class);
    }

    public Dao<Measure, Integer> getMeasureDao() {
        return dao(Measure.class);
    }

    public Dao<MeasureSet, Integer> getMeasureSetDao() {
        return dao(MeasureSet.class);
    }

    public Dao<MeasureValue, Integer> getMeasureValueDao() {
        return dao(MeasureValue.class);
    }

    public Dao<Goal, Integer> getGoalDao() {
        return dao(Goal.class);
    }

    public Dao<GoalValue, Integer> getGoalValueDao() {
        return dao(GoalValue.class);
    }

    public Dao<GoalMeasureSet, Integer> getGoalMeasureSetDao() {
        return dao(GoalMeasureSet.class);
    }

    public Dao<GoalMeasureValue, Integer> getGoalMeasureValueDao() {
        return dao(GoalMeasureValue.class);
    }

    public Dao<PendingCheckpoint, Integer> getPendingCheckpointDao() {
        return dao(PendingCheckpoint.class);
    }
}
