/*
 * Stores and reads MeasureSet rows, each tied to a measure by measure_id and carrying a
 * measureSubTypeId, through the ORMLite Dao from DatabaseHelper. Lookups by measure sort by
 * ascending sub type, and each SQLException is logged and turned into null or an empty list.
 * Deletes cascade downward: a set's values are removed through MeasureValueDao before the set.
 * MeasureDao.deleteById calls deleteByMeasureId before it removes the measure.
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
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MeasureSetDao {

    private static final String TAG = MeasureSetDao.class.getSimpleName();
    private static MeasureSetDao instance = null;
    private Dao<MeasureSet, Integer> dao;

    /**
     * Created on first call from the application context and reused after that.
     */
    public static MeasureSetDao getInstance() {
        if (instance == null) {
            instance = new MeasureSetDao(MainApplication.getAppContext());
        }

        return instance;
    }

    public MeasureSetDao(Context context) {
        this.dao = DatabaseHelper.getInstance(context).getMeasureSetDao();
    }

    public void save(MeasureSet set) {
        try {
            // Inserts when no row has the set's id and updates it otherwise; failures are only
            // logged.
            dao.createOrUpdate(set);
        } catch (SQLException e) {
            Log.e(TAG, "unable to create or update data", e);
        }
    }

    public void saveMany(final List<MeasureSet> sets) {
        // save already catches SQLException, so this catch sees only other runtime exceptions;
        // sets saved before one stay saved.
        try {
            for (MeasureSet set : sets) {
                save(set);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to create data", e);
        }
    }

    public MeasureSet getFirstByMeasureId(int measureId) {
        try {
            QueryBuilder<MeasureSet, Integer> query = dao.queryBuilder();
            query.where().eq("measure_id", measureId);
            // Sorting by sub type makes the first set the one with the lowest measureSubTypeId;
            // null means no set or a failed query.
            query.orderBy("measureSubTypeId", true);
            return query.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return null;
    }

    public List<MeasureSet> getAllByMeasureId(int measureId) {
        try {
            QueryBuilder<MeasureSet, Integer> query = dao.queryBuilder();
            query.where().eq("measure_id", measureId);
            query.orderBy("measureSubTypeId", true);
            return query.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<MeasureSet>();
    }

    public MeasureSet getByMeasureIdAndMeasureSubTypeId(int measureId, int measureSubTypeId) {
        try {
            QueryBuilder<MeasureSet, Integer> query = dao.queryBuilder();
            // If several sets match the same pair, only the first row returned is given back.
            query.where().eq("measure_id", measureId)
                    .and().eq("measureSubTypeId", measureSubTypeId);
            return query.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return null;
    }

    public MeasureSet getById(int id) {
        try {
            MeasureSet set = dao.queryForId(id);
            return set;
        } catch (SQLException e) {
            Log.e(TAG, "unable to get by id", e);
        }

        return null;
    }

    public List<MeasureSet> getAll() {
        try {
            QueryBuilder<MeasureSet, Integer> query = dao.queryBuilder();
            return query.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get all data", e);
        }

        return new ArrayList<MeasureSet>();
    }

    public void deleteById(int id) {
        try {
            // Values go first, so none are left pointing at a removed set.
            MeasureValueDao.getInstance().deleteByMeasureSetId(id);
            dao.deleteById(id);
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteByMeasureId(int measureId) {
        try {
            // The raw query lists the set ids of this measure as strings in column 0; each is
            // parsed to delete that set's values, and then a single bulk delete removes the sets.
            String getMeasurementSetIdsQuery = "SELECT id" +
                    " FROM MeasureSet m " + " WHERE " +
                    "measure_id = " + measureId;

            GenericRawResults<String[]> rawResults = dao.queryRaw(getMeasurementSetIdsQuery);
            List<String[]> results = rawResults.getResults();

            // remove the values of every set before the sets themselves
            MeasureValueDao valueDao = MeasureValueDao.getInstance();
            for (int i = 0; i < results.size(); i++) {
                valueDao.deleteByMeasureSetId(Integer.valueOf(results.get(i)[0]));
            }

            DeleteBuilder<MeasureSet, Integer> db = dao.deleteBuilder();
            db.where().eq("measure_id", measureId);
            db.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete data", e);
        }
    }

    public void deleteAll() {
        try {
            DeleteBuilder<MeasureSet, Integer> db = dao.deleteBuilder();
            // Matches each row that has an id, so every set is removed; their values are not
            // touched.
            db.where().isNotNull("id");
            db.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete all data", e);
        }
    }
}
