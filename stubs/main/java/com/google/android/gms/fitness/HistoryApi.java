// Stand-in for the Google Play services client (Google Fit), which is not served: only the members
// this app calls.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every data set it is given, in order, and answers success.
 */
public class HistoryApi {
    private static final List<DataSet> insertedDataSets = Collections.synchronizedList(new ArrayList<DataSet>());

    HistoryApi() {
    }

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        insertedDataSets.add(dataSet);
        return new PendingResult<Status>(new Status(0));
    }

    /**
     * The data sets inserted so far, oldest first; a test may read or clear this list.
     */
    public static List<DataSet> getInsertedDataSets() {
        return insertedDataSets;
    }
}
