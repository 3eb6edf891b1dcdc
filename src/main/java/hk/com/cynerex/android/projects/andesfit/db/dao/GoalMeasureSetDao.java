/*
 * Reads and writes GoalMeasureSet rows through an ORMLite Dao held by one lazily created shared
 * instance, and logs each SQLException instead of throwing it. Deleting one set or all sets first
 * clears the matching GoalMeasureValue rows through GoalMeasureValueDao, so no values point at a
 * removed set. GoalDao relies on delete to clean up a goal's initial and current sets.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureSet;

import java.sql.SQLException;
import java.util.List;

public class GoalMeasureSetDao {
    private static final String TAG = GoalMeasureSetDao.class.getSimpleName();

    private static GoalMeasureSetDao instance;
    private Dao<GoalMeasureSet, Integer> dao;

    /**
     * Created on the first call with the application context; later calls return the same object.
     */
    public static GoalMeasureSetDao getInstance() {
        if (instance == null) {
            instance = new GoalMeasureSetDao(MainApplication.getAppContext());
        }

        return instance;
    }

    public GoalMeasureSetDao(Context context) {
        dao = DatabaseHelper.getInstance(context).getGoalMeasureSetDao();
    }

    public void refresh(GoalMeasureSet goalMeasureSet) {
        try {
            // Reloads the object's fields from the database row with the same id.
            dao.refresh(goalMeasureSet);

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    public void save(GoalMeasureSet goalMeasureSet) {
        try {
            // Inserts when there is no id or no row with that id, and updates otherwise.
            dao.createOrUpdate(goalMeasureSet);

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    public void saveMany(List<GoalMeasureSet> goalMeasureSets) {
        try {
            // A save that fails is logged inside save and the loop continues; only other
            // exceptions end it.
            for (GoalMeasureSet goalMeasureSet: goalMeasureSets) {
                save(goalMeasureSet);
            }

        } catch (Exception e) {
            Log.e(TAG, "unable to create data", e);
        }
    }

    public GoalMeasureSet getById(int id) {
        try {
            return dao.queryForId(id);

        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
            return null;
        }
    }

    public void delete(GoalMeasureSet goalMeasureSet) {
        try {
            // A null set is ignored, so GoalDao can pass a goal's set without checking it. The
            // values go first, then the set row.
            if (goalMeasureSet != null) {
                GoalMeasureValueDao.getInstance().deleteByGoalMeasureSetId(goalMeasureSet.getId());
                dao.delete(goalMeasureSet);
            }

        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteAll() {
        try {
            GoalMeasureValueDao.getInstance().deleteAll();
            DeleteBuilder<GoalMeasureSet, Integer> deleteBuilder = dao.deleteBuilder();
            // isNotNull on id matches every set row once the values are gone.
            deleteBuilder.where().isNotNull("id");
            deleteBuilder.delete();

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }
}
