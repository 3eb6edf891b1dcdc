/*
 * Connects to Google Fit and converts a MeasureCreateRequest into Fit data sets. The client
 * builder asks for the History API with two write scopes, ties the connection to the given
 * activity and only logs connection events. makeGoogleFitDataSetList walks each entry and calls
 * addDataSet for four fixed readings. addDataSet looks up the reading by subtype and unit and,
 * when both are found, appends a one-point data set to the shared list.
 */
package hk.com.cynerex.android.projects.andesfit.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builds the Google Fit client and turns measure requests into Google Fit data sets.
 */
public class GoogleFitUtils {
    private static final String TAG = "GoogleFitUtils";

    /**
     * @return a client that connects itself and follows the activity's lifecycle.
     */
    public static GoogleApiClient newGoogleApiClientForGoogleFit(FragmentActivity activity) {
        // Only write scopes are requested; no read scope is asked for here.
        return new GoogleApiClient.Builder(activity)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // Connection events are only logged; no other code runs when the client
                        // connects or is suspended.
                        Log.i(TAG, "Google Fit connected");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.w(TAG, "Google Fit connection suspended: " + cause);
                    }
                })
                .enableAutoManage(activity, 0, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // The error code is logged and nothing else is done in this listener.
                        Log.w(TAG, "Google Fit connection failed: " + result.getErrorCode());
                    }
                })
                .build();
    }

    /**
     * @return one data set per weight (kg), body fat percentage and pulse found in the entries,
     * stamped with the measure's date; empty when there is none.
     */
    public static List<DataSet> makeGoogleFitDataSetList(Context context, MeasureCreateRequest request) {
        List<DataSet> dataSets = new ArrayList<>();
        for (MeasureCreateRequest.ApiMeasure measure : request.getEntries()) {
            // Every data set made from this entry shares this millisecond timestamp.
            long timestamp = measure.getCreatedAt().getTime();
            // Each call adds at most one data set, so an entry yields zero to four.
            addDataSet(context, dataSets, measure, MeasurementType.WEIGHT, MeasurementUnit.KG,
                    DataType.TYPE_WEIGHT, Field.FIELD_WEIGHT, timestamp);
            addDataSet(context, dataSets, measure, MeasurementType.FAT, MeasurementUnit.PERCENTAGE,
                    DataType.TYPE_BODY_FAT_PERCENTAGE, Field.FIELD_PERCENTAGE, timestamp);
            addDataSet(context, dataSets, measure, MeasurementType.PULSE, MeasurementUnit.PER_MINUTE,
                    DataType.TYPE_HEART_RATE_BPM, Field.FIELD_BPM, timestamp);
            // Blood-pressure pulse also maps to heart rate, so an entry holding both pulse
            // readings adds two heart-rate sets with the same time.
            addDataSet(context, dataSets, measure, MeasurementType.PULSE_BLOOD, MeasurementUnit.PER_MINUTE,
                    DataType.TYPE_HEART_RATE_BPM, Field.FIELD_BPM, timestamp);
        }
        return dataSets;
    }

    private static void addDataSet(Context context, List<DataSet> dataSets, MeasureCreateRequest.ApiMeasure measure,
                                   MeasurementType subType, MeasurementUnit unit, DataType dataType, Field field,
                                   long timestamp) {
        MeasureCreateRequest.ApiMeasureSet measureSet = measure.findApiMeasureSetBySubType(subType);
        if (measureSet == null) {
            return;
        }
        // Only a value stored in exactly this unit counts, e.g. a weight stored only in POUND adds
        // no weight set.
        MeasureCreateRequest.ApiMeasureValue measureValue = measureSet.findApiMeasureValueByUnit(unit);
        if (measureValue == null) {
            return;
        }

        // A raw source attributed to this app's package, built anew for each reading.
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(dataType)
                .setType(DataSource.TYPE_RAW)
                .build();
        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(timestamp, TimeUnit.MILLISECONDS);
        // The stored text is parsed here, e.g. "72.5" becomes 72.5f. Text that is not a number
        // throws NumberFormatException out of makeGoogleFitDataSetList, and no list is returned.
        dataPoint.getValue(field).setFloat(Float.parseFloat(measureValue.getValue()));
        dataSet.add(dataPoint);
        dataSets.add(dataSet);
    }
}
