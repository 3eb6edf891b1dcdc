/*
 * Exposes an action-bar measurement-sharing hook to subclass screens. A receiver is built once in
 * onCreate, listens only while the activity is in the foreground (registered in onResume,
 * unregistered in onPause), and on each request turns a measurement id into share text that is
 * passed to FacebookSharing. The remaining overrides only call super.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryUtils;
import hk.com.cynerex.android.projects.andesfit.setting.FacebookSharing;

public abstract class BaseSessionRequiredInnerWithSharingActivity extends BaseSessionRequiredInnerActivity {

	@SuppressWarnings("unused")
	private static final String TAG = BaseSessionRequiredInnerWithSharingActivity.class.getSimpleName();
	
	/**
	 * Created once per instance in onCreate and reused for every resume; registered only between
	 * onResume and onPause.
	 */
	private BroadcastReceiver requestShareMeasureHistoryBroadcastReceiver;
	private IntentFilter requestShareMeasureHistoryFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestShareMeasureHistoryFilter=new IntentFilter();
		// The action is the app package name followed by the constant, so a sender must build the
		// action string with the same prefix to reach this receiver.
		requestShareMeasureHistoryFilter.addAction(MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_SHARE_MEASURE_HISTORY);
		
		requestShareMeasureHistoryBroadcastReceiver=new BroadcastReceiver() {
			
			// A request without the measure id extra falls back to id 0 and is passed on to
			// makeShareText as-is.
			@Override
			public void onReceive(Context context, Intent intent) {
				// The reading is shared as its history row shows it; a reading deleted meanwhile
				// is not shared.
				String text = MeasureHistoryUtils.makeShareText(BaseSessionRequiredInnerWithSharingActivity.this,
						intent.getIntExtra(MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_SHARE_MEASURE_HISTORY_EXTRA_MEASURE_ID, 0));
				if (text != null) {
					FacebookSharing.share(BaseSessionRequiredInnerWithSharingActivity.this, text);
				}
			}
		};
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
		ContextCompat.registerReceiver(this, requestShareMeasureHistoryBroadcastReceiver, requestShareMeasureHistoryFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so exactly one registration exists per
		// foreground period; unregistering a receiver that is not registered throws
		// IllegalArgumentException, so these two calls must stay in matching lifecycle methods.
		unregisterReceiver(requestShareMeasureHistoryBroadcastReceiver);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
