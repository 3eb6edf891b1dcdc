/*
 * Reads and writes GoalMeasureValue rows through an ORMLite Dao held by one lazily created shared
 * instance. Rows are found by id, by the goalMeasureSet_id column, or by that column plus
 * measureUnitId. They are deleted one at a time, per set, or all at once, with GoalMeasureSetDao
 * calling the per-set and full deletes. Each SQLException is logged and replaced by null, an empty
 * list or no action, so an empty result can mean no rows or a failed query.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GoalMeasureValueDao {
    private static final String TAG = GoalMeasureValueDao.class.getSimpleName();

    private static GoalMeasureValueDao instance;
    private Dao<GoalMeasureValue, Integer> dao;

    /**
     * Created on the first call with the application context; later calls return the same object.
     */
    public static GoalMeasureValueDao getInstance() {
        if (instance == null) {
            instance = new GoalMeasureValueDao(MainApplication.getAppContext());
        }

        return instance;
    }

    public GoalMeasureValueDao(Context context) {
        dao = DatabaseHelper.getInstance(context).getGoalMeasureValueDao();
    }

    public void save(GoalMeasureValue goalMeasureValue) {
        try {
            // Inserts when the value has no id or no row with that id, and updates it otherwise.
            dao.createOrUpdate(goalMeasureValue);

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    public void saveMany(List<GoalMeasureValue> goalMeasureValues) {
        try {
            // save logs its own SQLException and the loop goes on; a null list or other exception
            // is caught below and ends the loop.
            for (GoalMeasureValue goalMeasureValue: goalMeasureValues) {
                save(goalMeasureValue);
            }

        } catch (Exception e) {
            Log.e(TAG, "unable to create data", e);
        }
    }

    public List<GoalMeasureValue> getAll() {
        try {
            // Returns every row, with no where or order clause.
            return dao.queryBuilder().query();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return new ArrayList<>();
        }
    }

    public GoalMeasureValue getById(int id) {
        try {
            return dao.queryForId(id);

        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
            return null;
        }
    }

    public List<GoalMeasureValue> getAllByGoalMeasureSetId(int goalMeasureSetId) {
        try {
            QueryBuilder<GoalMeasureValue, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("goalMeasureSet_id", goalMeasureSetId);
            // Sorts ascending by measureUnitId, so units 5, 2 and 9 in one set come back as 2, 5
            // and 9.
            queryBuilder.orderBy("measureUnitId", true);
            return queryBuilder.query();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return new ArrayList<>();
        }
    }

    public GoalMeasureValue getByGoalMeasureSetIdAndMeasureUnitId(int goalMeasureSetId, int measureUnitId) {
        try {
            QueryBuilder<GoalMeasureValue, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("goalMeasureSet_id", goalMeasureSetId)
                    .and().eq("measureUnitId", measureUnitId);
            // If two rows share the set and unit, one of them is returned with no order set; the
            // result is null when there is none or the query fails.
            return queryBuilder.queryForFirst();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return null;
        }
    }

    public void deleteById(int id) {
        try {
            // Removes the row with this id; an id with no row deletes nothing.
            dao.deleteById(id);

        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteByGoalMeasureSetId(int goalMeasureSetId) {
        try {
            DeleteBuilder<GoalMeasureValue, Integer> deleteBuilder = dao.deleteBuilder();
            // GoalMeasureSetDao.delete calls this before the set row itself is removed.
            deleteBuilder.where().eq("goalMeasureSet_id", goalMeasureSetId);
            deleteBuilder.delete();

        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteAll() {
        try {
            DeleteBuilder<GoalMeasureValue, Integer> deleteBuilder = dao.deleteBuilder();
            // isNotNull on id matches every row, so the whole table is emptied.
            deleteBuilder.where().isNotNull("id");
            deleteBuilder.delete();

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }
}
