/*
 * Reads and writes GoalValue rows through an ORMLite Dao held by one lazily created shared
 * instance. Each row belongs to a goal through the goal_id column and is told apart within it by
 * goalUnitId. Reads and deletes work by id, by goal, by goal plus unit, or across the whole table.
 * GoalDao calls deleteByGoalId and deleteAll when it removes goals. Each SQLException is logged
 * and replaced by null, an empty list or no action.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GoalValueDao {
    private static final String TAG = GoalValueDao.class.getSimpleName();

    private static GoalValueDao instance;
    private Dao<GoalValue, Integer> dao;

    /**
     * Created on the first call with the application context; later calls return the same object.
     */
    public static GoalValueDao getInstance() {
        if (instance == null) {
            instance = new GoalValueDao(MainApplication.getAppContext());
        }

        return instance;
    }

    public GoalValueDao(Context context) {
        dao = DatabaseHelper.getInstance(context).getGoalValueDao();
    }

    public void save(GoalValue goalValue) {
        try {
            // Inserts when the value has no id or no row with that id, and updates it otherwise.
            dao.createOrUpdate(goalValue);

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    public void saveMany(List<GoalValue> goalValues) {
        try {
            // save logs its own SQLException and the loop goes on; only other exceptions, such as
            // a null list, stop it.
            for (GoalValue goalValue: goalValues) {
                save(goalValue);
            }

        } catch (Exception e) {
            Log.e(TAG, "unable to create data", e);
        }
    }

    public GoalValue getById(int id) {
        try {
            return dao.queryForId(id);

        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
            return null;
        }
    }

    public GoalValue getByGoalIdAndUnitId(int goalId, int goalUnitId) {
        try {
            QueryBuilder<GoalValue, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where()
                    .eq("goal_id", goalId)
                    .and().eq("goalUnitId", goalUnitId);
            // Returns the goal's value for one unit, or null when no row matches or the query
            // fails. If two rows share the pair, one of them comes back.
            return queryBuilder.queryForFirst();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
            return null;
        }
    }

    public List<GoalValue> getAllByGoalId(int goalId) {
        try {
            QueryBuilder<GoalValue, Integer> queryBuilder = dao.queryBuilder();
            // There is no order clause, so rows come back in whatever order the database gives.
            queryBuilder.where().eq("goal_id", goalId);
            return queryBuilder.query();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return new ArrayList<>();
        }
    }

    public List<GoalValue> getAll() {
        try {
            // Returns every row of every goal, with no filter or order.
            return dao.queryBuilder().query();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return new ArrayList<>();
        }
    }

    public void deleteById(int id) {
        try {
            dao.deleteById(id);

        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteByGoalId(int goalId) {
        try {
            DeleteBuilder<GoalValue, Integer> deleteBuilder = dao.deleteBuilder();
            // Removes all of the goal's values in one delete; a goal with no values deletes
            // nothing.
            deleteBuilder.where().eq("goal_id", goalId);
            deleteBuilder.delete();

        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteAll() {
        try {
            DeleteBuilder<GoalValue, Integer> deleteBuilder = dao.deleteBuilder();
            // isNotNull on id matches every row, so the whole table is emptied.
            deleteBuilder.where().isNotNull("id");
            deleteBuilder.delete();

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }
}
