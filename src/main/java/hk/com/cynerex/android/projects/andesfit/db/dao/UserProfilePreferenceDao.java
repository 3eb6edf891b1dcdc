/*
 * Gives the app a shared ORMLite access point for UserProfilePreference rows. Callers can save one
 * or many, reload one, look one up by id or by the userProfile_id column, list all by creation
 * time and delete. SQLExceptions are logged and mapped to null, an empty list or no effect, so
 * callers never see the error itself.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserProfilePreferenceDao {

    private static final String TAG = UserProfilePreferenceDao.class.getSimpleName();
    private static UserProfilePreferenceDao instance;
    private Dao<UserProfilePreference, Integer> dao;

    /**
     * Builds the wrapper from the application context on first use and returns that same object
     * afterwards.
     */
    public static UserProfilePreferenceDao getInstance() {
        if (instance == null) {
            instance = new UserProfilePreferenceDao(MainApplication.getAppContext());
        }

        return instance;
    }

    public UserProfilePreferenceDao(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);

        dao = helper.getUserProfilePreferenceDao();
    }

    /**
     * Reloads the model's fields from its row in place; a failure is only logged and the caller is
     * not told.
     */
    public void refresh(UserProfilePreference model) {
        try {
            dao.refresh(model);
        } catch (SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    /**
     * createOrUpdate inserts when the id has no matching row and updates otherwise.
     */
    public void save(UserProfilePreference model) {
        try {
            dao.createOrUpdate(model);
        } catch (SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    /**
     * Delegates to save per model, so a row that fails is logged and the rest are still written.
     * The outer catch handles only exceptions that save lets through, and those stop the loop.
     */
    public void saveMany(List<UserProfilePreference> models) {
        try {
            for (UserProfilePreference model : models) {
                save(model);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to create data", e);
        }
    }

    public UserProfilePreference getById(int id) {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    /**
     * Returns the first preference whose userProfile_id matches, or null. No order is set, so when
     * several rows match, the database picks which one comes back.
     */
    public UserProfilePreference getByUserProfileId(int userProfileId) {
        try {
            QueryBuilder<UserProfilePreference, Integer> qb = dao.queryBuilder();
            qb.where().eq("userProfile_id", userProfileId);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return null;
    }

    public List<UserProfilePreference> getAll() {
        try {
            QueryBuilder<UserProfilePreference, Integer> qb = dao.queryBuilder();
            // Oldest createdAt first.
            qb.orderBy("createdAt", true);
            return qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<UserProfilePreference>();
    }

    public void deleteById(int id) {
        try {
            dao.deleteById(id);
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteAll() {
        try {
            DeleteBuilder<UserProfilePreference, Integer> deleteBuilder = dao.deleteBuilder();
            // The isNotNull condition matches every row with an id, so this empties the table.
            deleteBuilder.where().isNotNull("id");
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }
}
