/*
 * Reads and writes Goal rows through an ORMLite Dao held by one lazily created shared instance.
 * Each SQLException is logged and replaced by null, an empty list, 0 or no action, so callers
 * never see it. Queries filter on userProfile_id and isActive and sort newest first by startedAt.
 * Deleting goals removes their child rows first through GoalMeasureSetDao and GoalValueDao.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GoalDao {
    private static final String TAG = GoalDao.class.getSimpleName();

    private static GoalDao instance;
    private Dao<Goal, Integer> dao;

    /**
     * Built on the first call with the application context, and later calls return that object;
     * the public constructor can still make other instances.
     */
    public static GoalDao getInstance() {
        if (instance == null) {
            instance = new GoalDao(MainApplication.getAppContext());
        }

        return instance;
    }

    public GoalDao(Context context) {
        dao = DatabaseHelper.getInstance(context).getGoalDao();
    }

    public void save(Goal goal) {
        try {
            // ORMLite inserts the row when the goal has no id or no row has that id, and updates
            // it otherwise.
            dao.createOrUpdate(goal);

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    public void saveMany(List<Goal> goals) {
        try {
            // save catches its own SQLException, so a goal that fails is logged and the loop goes
            // on; only other exceptions, such as a null list, reach this catch.
            for (Goal goal: goals) {
                save(goal);
            }

        } catch (Exception e) {
            Log.e(TAG, "unable to create data", e);
        }
    }

    public Goal getById(int id) {
        try {
            return dao.queryForId(id);

        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
            return null;
        }
    }

    public Goal getActiveGoalByUserProfileIdAndGoalTypeIds(int userProfileId, List<Integer> goalTypeIds) {
        try {
            QueryBuilder<Goal, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder
                    .where().eq("userProfile_id", userProfileId)
                    .and().eq("isActive", true)
                    .and().in("goalTypeId", goalTypeIds);
            // false sorts descending, so queryForFirst returns the latest started active goal
            // among the listed types. For ids [1, 3], goals of type 2 are skipped. The result is
            // null when nothing matches.
            queryBuilder.orderBy("startedAt", false);

            return queryBuilder.queryForFirst();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
            return null;
        }
    }

    public List<Goal> getAllByUserProfileId(int userProfileId, boolean isActive, long limit, long offset) {
        try {
            QueryBuilder<Goal, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("userProfile_id", userProfileId).and().eq("isActive", isActive);
            // A limit of 0 or less returns every match and ignores offset; a limit of 10 with an
            // offset of 20 returns the 21st to 30th newest goals.
            if (limit > 0) {
                queryBuilder.limit(limit);
                queryBuilder.offset(offset);
            }
            queryBuilder.orderBy("startedAt", false);
            return queryBuilder.query();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return new ArrayList<>();
        }
    }

    public long getNotificationCount(int userProfileId) {
        try {
            QueryBuilder<Goal, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder
                    .where().eq("userProfile_id", userProfileId)
                    .and().eq("isActive", true)
                    .and().eq("isGoalStatusAcknowledged", false);
            // Counts the user's active goals whose status is not yet acknowledged, and gives 0 on
            // error too.
            return queryBuilder.countOf();

        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return 0;
        }
    }

    public void disactivateAllGoal() {
        try {
            UpdateBuilder<Goal, Integer> updateBuilder = dao.updateBuilder();
            // Matches the active goals of every user profile and sets isActive to false in one
            // update.
            updateBuilder.where().eq("isActive", true);
            updateBuilder.updateColumnValue("isActive", false);
            updateBuilder.update();

        } catch (SQLException e) {
            Log.e(TAG, "unable to update data", e);
        }
    }

    public void deleteById(int id) {
        try {
            // The goal is loaded first because its initial and current measure sets are needed to
            // remove them. Those sets, with their values, and the goal values go before the goal
            // row. When no goal is found, the delete by id still runs.
            Goal goal = getById(id);
            if (goal != null) {
                GoalMeasureSetDao.getInstance().delete(goal.getInitialMeasureSet());
                GoalMeasureSetDao.getInstance().delete(goal.getCurrentMeasureSet());
                GoalValueDao.getInstance().deleteByGoalId(goal.getId());
            }
            dao.deleteById(id);

        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteAll() {
        try {
            // Child tables are emptied first; GoalMeasureSetDao.deleteAll also clears the measure
            // values.
            GoalMeasureSetDao.getInstance().deleteAll();
            GoalValueDao.getInstance().deleteAll();
            DeleteBuilder<Goal, Integer> deleteBuilder = dao.deleteBuilder();
            // isNotNull on id acts as a filter that matches every row that has an id.
            deleteBuilder.where().isNotNull("id");
            deleteBuilder.delete();

        } catch (java.sql.SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }

    public long countAll() {
        try {
            return dao.countOf();

        } catch (java.sql.SQLException e) {
            // Unlike the other methods, this prints the stack trace instead of logging, and
            // returns 0.
            e.printStackTrace();
            return 0;
        }
    }
}
