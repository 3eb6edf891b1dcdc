/*
 * Serves UserProfile rows through one ORMLite DAO, with lookups by profile id, by owning userId or
 * both, plus counts and deletes. Every query catches SQLException, logs it and falls back to null,
 * an empty list or zero. Lists are ordered by id ascending, so getFirstByUserId returns a user's
 * lowest-id profile. hasUnsynchronizedMeasureByUserId links this data to MeasureDao: it loads all
 * of a user's profiles and asks about each profile's measurements in turn.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserProfileDao {

    private static final String TAG = UserProfileDao.class.getSimpleName();
    private static UserProfileDao instance;
    private Dao<UserProfile, Integer> dao;

    /**
     * The constructor is private, so this lazily built object, made from the application context,
     * is the only instance.
     */
    public static UserProfileDao getInstance() {
        if (instance == null)
            instance = new UserProfileDao(MainApplication.getAppContext());

        return instance;
    }

    private UserProfileDao(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        dao = helper.getUserProfileDao();
    }

    /**
     * Reloads the model's fields from its row in place, then lets the model react through
     * onRefresh; if the refresh throws, onRefresh is not called.
     */
    public void refresh(UserProfile model) {
        try {
            dao.refresh(model);
            model.onRefresh();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }
    }

    public UserProfile getById(int id) {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    /**
     * Returns the profile only when that id also belongs to userId, otherwise null.
     */
    public UserProfile getByIdAndUserId(int id, int userId) {
        try {
            QueryBuilder qb = dao.queryBuilder();
            qb.where()
                    .eq("id", id)
                    .and()
                    .eq("userId", userId);

            return (UserProfile) qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    /**
     * Ascending id order before queryForFirst picks the user's earliest profile, e.g. ids 7, 4, 9
     * for the user yield 4.
     */
    public UserProfile getFirstByUserId( int userId) {
        try {
            QueryBuilder qb = dao.queryBuilder();
            qb.where()
                    .eq("userId", userId);
            qb.orderBy("id", true);

            return (UserProfile) qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    public List<UserProfile> getAll() {
        try {
            QueryBuilder qb = dao.queryBuilder();
            qb.orderBy("id", true);
            return qb.query();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return new ArrayList<UserProfile>();
    }

    /**
     * A limit of 0 or less turns paging off and offset is then ignored; e.g. limit 10, offset 20
     * returns the 21st to 30th of the user's profiles by id.
     */
    public List<UserProfile> getAllByUserId(int userId, long limit, long offset) {
        try {
            QueryBuilder<UserProfile, Integer> qb = dao.queryBuilder();
            qb.where()
                    .eq("userId", userId);

            if (limit > 0) {
                qb.limit(limit);
                qb.offset(offset);
            }
            qb.orderBy("id", true);

            return qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<UserProfile>();
    }

    /**
     * Raw query rows come back as string arrays, so column 0 of each row is parsed back into an
     * Integer; DISTINCT lists each id once.
     */
    public List<Integer> getIdsByUserId(int userId) {
        try {
            List<Integer> results = new ArrayList<>();

            GenericRawResults<String[]> profiles = dao.queryRaw("SELECT DISTINCT id FROM userProfile WHERE userId = " + userId);
            List<String[]> temp = profiles.getResults();
            for(int i = 0; i < temp.size(); i++) {
                results.add( Integer.valueOf(temp.get(i)[0]) );
            }

            return results;
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<Integer>();
    }

    public void save(UserProfile model) {
        try {
            dao.createOrUpdate(model);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void delete(UserProfile model) {
        try {
            dao.delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }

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
            DeleteBuilder<UserProfile, Integer> deleteBuilder = dao.deleteBuilder();
            // The isNotNull condition gives the delete a WHERE clause that matches every row with
            // an id.
            deleteBuilder.where().isNotNull("id");
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }

    public long countAll() {
        try {
            return dao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The userId filter and the count run in the database, so no rows are loaded.
     */
    public long countByUserId(int userId) {
        try {
            QueryBuilder qb = dao.queryBuilder();
            qb.where()
                    .eq("userId", userId);
            return qb.countOf();
        } catch (SQLException e) {
            Log.e(TAG, "unable to countByUserId", e);
        }

        return 0;
    }

    /**
     * Counts only the user's profiles whose isSynchronized column is false.
     */
    public long countUnsynchronizedProfileByUserId(int userId) {
        try {
            QueryBuilder qb = dao.queryBuilder();
            qb.where()
                    .eq("userId", userId)
                    .and()
                    .eq("isSynchronized", false);
            return qb.countOf();
        } catch (SQLException e) {
            Log.e(TAG, "unable to countUnsynchronizedProfileByUserId", e);
        }

        return 0;
    }

    /**
     * Limit 0 loads every profile of the user. The loop returns true at the first profile for
     * which MeasureDao reports unsynchronized measurements. No profiles, or a failed profile query
     * (which gives an empty list), yields false.
     */
    public boolean hasUnsynchronizedMeasureByUserId(int userId) {
        List<UserProfile> profiles = getAllByUserId(userId, 0, 0);
        MeasureDao daoMeasure = MeasureDao.getInstance();

        for(UserProfile profile : profiles) {
            if (daoMeasure.hasUnsynchronizedMeasurements(profile.getId())) {
                return true;
            }
        }

        return false;
    }

}
