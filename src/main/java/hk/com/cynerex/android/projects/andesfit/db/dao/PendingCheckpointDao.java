/*
 * Keeps a shared ORMLite-backed store of PendingCheckpoint rows that callers save, list newest id
 * first, count and delete one at a time. Failures are logged or printed and turned into an empty
 * list or a count of zero.
 */
package hk.com.cynerex.android.projects.andesfit.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.model.PendingCheckpoint;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PendingCheckpointDao {

    private static final String TAG = PendingCheckpointDao.class.getSimpleName();
    private static PendingCheckpointDao instance;
    private Dao<PendingCheckpoint, Integer> dao;

    /**
     * The constructor is private, so this lazily created object is the only instance, built from
     * the application context.
     */
    public static PendingCheckpointDao getInstance() {
        if (instance == null)
            instance = new PendingCheckpointDao(MainApplication.getAppContext());

        return instance;
    }

    private PendingCheckpointDao(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        dao = helper.getPendingCheckpointDao();
    }

    public List<PendingCheckpoint> getAll() {
        try {
            QueryBuilder qb = dao.queryBuilder();
            // Descending order, so the row with the highest id comes first.
            qb.orderBy("id", false);

            return (List<PendingCheckpoint>) qb.query();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Reached only after a SQLException, so callers get an empty list instead of null.
        return new ArrayList<>();
    }

    public void save(PendingCheckpoint model) {
        try {
            dao.createOrUpdate(model);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void delete(PendingCheckpoint model) {
        try {
            dao.delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the table's total row count, or 0 if counting throws, which is indistinguishable
     * from an empty table.
     */
    public long countAll() {
        try {
            return dao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

}
