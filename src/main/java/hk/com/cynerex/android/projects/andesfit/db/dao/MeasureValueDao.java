/*
 * Wraps the ORMLite DAO for MeasureValue rows in one lazily created shared instance. Every
 * SQLException is logged and turned into a fallback result rather than passed to the caller. Reads
 * return an empty list or null on failure, and failed writes do nothing, so callers cannot tell an
 * empty table from a failed query. Lookups by measure set filter on the measureSet_id column and
 * sort or match on measureUnitId. deleteByMeasureSetId clears all values of one set in a single
 * statement.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MeasureValueDao {

    private static final String TAG = MeasureValueDao.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static MeasureValueDao instance;
    /**
     * Taken once from DatabaseHelper; every method below runs its query through it.
     */
    private Dao<MeasureValue, Integer> dao;

    /**
     * Builds the wrapper from the application context only when none exists yet, then keeps
     * returning that same object.
     */
    public static MeasureValueDao getInstance() {
        if (instance == null) {
            instance = new MeasureValueDao(MainApplication.getAppContext());
        }

        return instance;
    }

    public MeasureValueDao(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);

        dao = helper.getMeasureValueDao();
    }

    /**
     * createOrUpdate inserts the row when its id has no match in the table and updates it
     * otherwise; a failure is only logged.
     */
    public void save(MeasureValue model) {
        try {
            dao.createOrUpdate(model);
        } catch (SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    /**
     * Each model goes through save, so each row is written separately, and save already catches
     * SQLException, so one bad row is logged and the loop goes on. The outer catch only sees other
     * exceptions, such as a null list, and then the remaining models are skipped.
     */
    public void saveMany(List<MeasureValue> models) {
        try {
            for (MeasureValue model : models) {
                save(model);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to create data", e);
        }
    }

    /**
     * No filter and no ordering; the empty list on failure looks the same as an empty table.
     */
    public List<MeasureValue> getAll() {
        try {
            QueryBuilder<MeasureValue, Integer> queryBuilder = dao.queryBuilder();
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return new ArrayList<MeasureValue>();
        }
    }

    /**
     * Returns null both when no row has this id and when the query throws.
     */
    public MeasureValue getById(int id) {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    /**
     * Values of one set sorted by measureUnitId ascending, e.g. units 3, 1, 2 come back as 1, 2,
     * 3.
     */
    public List<MeasureValue> getAllByMeasureSetId(int measureSetId) {
        try {
            QueryBuilder<MeasureValue, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("measureSet_id", measureSetId);
            queryBuilder.orderBy("measureUnitId", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
            return new ArrayList<MeasureValue>();
        }
    }

    /**
     * Both columns must match. queryForFirst gives the first hit or null. No order is set, so if
     * several rows share the pair, the database decides which one comes first.
     */
    public MeasureValue getByMeasureSetIdAndMeasureUnitId(int measureSetId, int measureUnitId) {
        try {
            QueryBuilder<MeasureValue, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where()
                    .eq("measureSet_id", measureSetId)
                    .and()
                    .eq("measureUnitId", measureUnitId);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return null;
    }

    public void deleteById(int id) {
        try {
            dao.deleteById(id);
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    /**
     * Removes all values of the given set in one DELETE; no matching rows is not an error.
     */
    public void deleteByMeasureSetId(int measureSetId) {
        try {
            DeleteBuilder<MeasureValue, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("measureSet_id", measureSetId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteAll() {
        try {
            DeleteBuilder<MeasureValue, Integer> deleteBuilder = dao.deleteBuilder();
            // The isNotNull condition matches every row that has an id, which gives the delete a
            // WHERE clause covering the whole table.
            deleteBuilder.where().isNotNull("id");
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }

}
