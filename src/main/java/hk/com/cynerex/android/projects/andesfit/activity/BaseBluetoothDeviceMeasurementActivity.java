/*
 * Runs a screen that finds, connects to and reads from a Bluetooth LE measuring device. A subclass
 * passes its accepted device names to initializeBluetoothAdapter, which binds BluetoothLeService;
 * once bound, the service gets the subclass's parser and connects to any address already chosen.
 * While not connected, onDeviceConnectivityChanged starts a scan that stops at the first
 * advertiser whose name is in the set, records its address and connects. Service broadcasts then
 * reach gattUpdateReceiver, which passes discovered services and readings to subclass hooks and
 * treats a written descriptor as the ready signal. deviceAddress is shared by every path, and an
 * empty value means no device is chosen.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.GenericDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.GoogleFitUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base class for activities that involve interactions with a Bluetooth Low
 * Energy device.
 */
public abstract class BaseBluetoothDeviceMeasurementActivity extends BaseSessionRequiredInnerActivity {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1001;
    private static final String TAG = "BaseBLEMeasureActivity";
    /**
     * Request code matched in onActivityResult for the system enable-Bluetooth prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1367;

    /**
     * Address of the chosen device, or empty when none is chosen; it is never null, since the code
     * calls length() on it directly. Scan results are ignored while it is set and the service is
     * bound, and onStop plus both disconnect receivers reset it.
     */
    private String deviceAddress = "";

    private UserProfile activeUserProfile;

    private BluetoothLeService bluetoothLeService;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Stops a second enable prompt from being posted while one is pending; set in
     * ensureBluetoothEnabled and cleared when the REQUEST_ENABLE_BT result arrives.
     */
    private boolean requestingEnableBluetooth = false;
    /**
     * Holds the result of bindService, so onDestroy unbinds only a connection that was actually
     * bound; unbindService throws for one that was not.
     */
    private boolean hasBindService = false;

    // Bluetooth device name to connect.
    private Set<String> deviceNames;

    /**
     * Posted through handler, so the prompt starts on a later pass of the main looper rather than
     * inside the caller's callback.
     */
    private Runnable promptEnableBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);
        }
    };
    /**
     * A no-argument Handler binds to the looper of the thread creating the activity, which is the
     * main thread.
     */
    private Handler handler = new Handler();

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected");
            // The LocalBinder cast works only when the service runs in this process.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The parser is set before initialize and any connect, so the service holds the
            // subclass's parser from the first connection on.
            bluetoothLeService.setReadingParser(makeDeviceReadingParser());
            // A failed initialize ends the screen with RESULT_CANCELED, and no connection is
            // attempted.
            if (!bluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize bluetoothLeService");
                finishWithResultCanceled();
                return;
            } else {
                Log.i(TAG, String.format("bluetoothLeService has been initialized. deviceAddress = [%s]", deviceAddress));
            }

            // Automatically connects to the device upon successful start-up initialization.
            if (deviceAddress.length() > 0) {
                bluetoothLeService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected");
            // After this, isDeviceConnected reports false and the write helpers do nothing.
            bluetoothLeService = null;
        }
    };

    /**
     * Actions are added in onCreate; both receivers share this filter.
     */
    private final IntentFilter gattUpdateIntentFilter = new IntentFilter();

    /**
     * Registered in onCreate and removed in onDestroy, so it still clears deviceAddress for
     * disconnects that arrive while paused, when gattUpdateReceiver is unregistered.
     */
    private final BroadcastReceiver persistentBackgroundGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                deviceAddress = "";
            }
        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read or notification operations.
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        // Registered in onResume and on a scan match, removed in onPause, so subclass hooks run
        // only while the screen is in the foreground.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d(TAG, "gattUpdateReceiver#onReceive() action = " + action);

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // No action needed.
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // The address is cleared before the connectivity update, so the scan it restarts
                // can accept a new result instead of stopping at once.
                deviceAddress = "";
                onDeviceConnectivityChanged();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Note: discovered services alone do not mean the connection is ready;
                // connectivity is updated on ACTION_DESCRIPTOR_WROTE
                onGattServiceDiscovered(bluetoothLeService, intent.getStringExtra(BluetoothLeService.BROADCAST_EXTRA_DEVICE_NAME));
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                onReceiveDeviceReading(intent);
            } else if (BluetoothLeService.ACTION_DESCRIPTOR_WROTE.equals(action)) {
                // isDeviceConnected is evaluated inside onDeviceConnectivityChanged, which then
                // calls onDeviceConnected or onDeviceDisconnected.
                onDeviceConnectivityChanged();
            } else if (BluetoothLeService.ACTION_DESCRIPTOR_WRITE_FAILED.equals(action)) {
                // Without the descriptor no reading arrives: the link is dropped, and the
                // disconnect broadcast starts the scan again.
                if (bluetoothLeService != null) {
                    bluetoothLeService.disconnect();
                }
            }
        }
    };

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            final BluetoothDevice device = result.getDevice();

            // Once a device is chosen and the service is bound, further results stop the scan
            // rather than switching devices.
            if (bluetoothLeService != null && deviceAddress.length() != 0) {
                Log.i(TAG, String.format("The app has already connected to a device: %s.", deviceAddress));
                scanLeDevice(false);
                return;
            }

            // getName() may return null for an unnamed advertiser, and HashSet.contains(null) is
            // false unless null was among the names passed in.
            if (deviceNames != null && deviceNames.contains(device.getName())) {
                // Moves to the UI thread, so deviceAddress and receiver registration change on the
                // same thread as the lifecycle callbacks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scanning stops before connecting, which also keeps later results from
                        // reaching this point.
                        scanLeDevice(false);

                        deviceAddress = device.getAddress();

                        Log.i(TAG, "bluetoothAdapter is enabled");
                        registerReceiver(gattUpdateReceiver, gattUpdateIntentFilter);
                        if (bluetoothLeService != null) {
                            Log.i(TAG, "bluetoothLeService is available");
                            final boolean result = bluetoothLeService.connect(deviceAddress);
                            Log.i(TAG, String.format(Locale.US, "Connection to \"%s\" [%s] result = %s", device.getName(), device.getAddress(), String.valueOf(result)));
                        } else {
                            Log.i(TAG, "bluetoothLeService is NOT available");
                        }
                    }
                });
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            try {
                // Batched results are only logged; device matching happens solely in onScanResult.
                for (ScanResult sr : results) {
                    Log.i("ScanResult - Results", sr.toString() + " " + sr.getDevice().getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // There is no retry; a failed scan stays stopped until scanLeDevice(true) is called
            // again.
            Log.e(TAG, "BLE Scan Failed with code " + errorCode);
        }
    };

    /**
     * Stays null unless Google Fit is enabled for the current profile, so callers of
     * getGoogleApiClient must handle null.
     */
    private GoogleApiClient googleApiClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a default profile the screen ends before the filter and receiver are set up;
        // onDestroy then tries to unregister a receiver that was never registered, and its catch
        // absorbs the error.
        activeUserProfile = AuthenticatedUser.getInstance().getDefaultUserProfile();
        if (activeUserProfile == null) {
            finishWithResultCanceled();
            return;
        }

        if (AuthenticatedUser.getInstance().isGoogleFitEnabledForCurrentProfile()) {
            googleApiClient = GoogleFitUtils.newGoogleApiClientForGoogleFit(this);
        }

        // The filter is filled here, before onResume or a scan match first registers
        // gattUpdateReceiver with it.
        gattUpdateIntentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        gattUpdateIntentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        gattUpdateIntentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        gattUpdateIntentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        gattUpdateIntentFilter.addAction(BluetoothLeService.ACTION_DESCRIPTOR_WROTE);
        gattUpdateIntentFilter.addAction(BluetoothLeService.ACTION_DESCRIPTOR_WRITE_FAILED);
        registerReceiver(persistentBackgroundGattUpdateReceiver, gattUpdateIntentFilter);

        // Request ACCESS_FINE_LOCATION, which BLE scanning needs
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // The answer arrives in onRequestPermissionsResult, where a denial closes the screen.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Called from onServiceConnected each time the service binds.
     */
    protected abstract IDeviceReadingParser makeDeviceReadingParser();

    /**
     * Reloads from AuthenticatedUser if the field is still null.
     */
    protected final UserProfile getActiveUserProfile() {
        if (activeUserProfile == null) {
            activeUserProfile = AuthenticatedUser.getInstance().getDefaultUserProfile();
        }
        return activeUserProfile;
    }

    /**
     * Subclasses must call this before onResume whenever isDeviceConnectivityRequired is true,
     * because ensureBluetoothEnabled reads bluetoothAdapter without a null check.
     */
    protected final void initializeBluetoothAdapter(final String[] deviceNames) {
        // Each call replaces the previous set; duplicate names collapse into one entry.
        this.deviceNames = new HashSet<>();
        for (String s : deviceNames) {
            this.deviceNames.add(s);
        }

        // Check whether BLE is supported by the system
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // No BLE feature ends the screen before binding the service, so hasBindService stays
            // false.
            Toast.makeText(this, R.string.msg_ble_not_supported, Toast.LENGTH_SHORT).show();
            finishWithResultCanceled();
            return;
        }

        // Check whether Bluetooth is supported by the Android device
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter also ends the screen before binding.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.msg_error_bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
            finishWithResultCanceled();
            return;
        }

        // Initializes the Bluetooth LE service.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later and
        // asynchronously, not inside this call.
        hasBindService = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensures Bluetooth is enabled
        if (isDeviceConnectivityRequired()) {
            // Screens that do not require a device never get the enable prompt.
            ensureBluetoothEnabled();
        }
        // Paired with the unregister in onPause.
        registerReceiver(gattUpdateReceiver, gattUpdateIntentFilter);
        // Runs on every resume, so a screen returning without a connection starts scanning again
        // and its subclass is told the current state.
        onDeviceConnectivityChanged();
    }

    private final void ensureBluetoothEnabled() {
        // If the adapter is already on, or a prompt is pending, nothing is posted.
        if (!this.bluetoothAdapter.isEnabled() && !requestingEnableBluetooth) {
            requestingEnableBluetooth = true;
            handler.post(promptEnableBluetoothRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // scanLeDevice returns early if the adapter is null or off, so this is safe to call before
        // initialization.
        scanLeDevice(false);
        try {
            // The catch covers the case where the receiver was not registered, so pausing never
            // crashes on it.
            unregisterReceiver(gattUpdateReceiver);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, iae.getMessage(), iae);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // When onCreate finishes early this receiver was never registered, and the
            // IllegalArgumentException is caught here.
            unregisterReceiver(persistentBackgroundGattUpdateReceiver);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, iae.getMessage(), iae);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Only nulls the reference after unbinding; the service's own connection is closed in
        // onStop.
        if (hasBindService) {
            unbindService(serviceConnection);
        }
        bluetoothLeService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                requestingEnableBluetooth = false;
                // Declining the prompt ends the screen; accepting only clears the pending flag,
                // and scanning starts on the next connectivity check.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), R.string.msg_error_bluetooth_not_enabled, Toast.LENGTH_LONG).show();
                    finishWithResultCanceled();
                }
                break;
        }
    }

    /**
     * Decides whether onResume and onDeviceConnectivityChanged start scanning and prompt to enable
     * Bluetooth.
     */
    protected abstract boolean isDeviceConnectivityRequired();

    /**
     * Called on the UI thread from onDeviceConnectivityChanged.
     */
    protected abstract void onDeviceConnected();

    protected abstract void onDeviceDisconnected();

    /**
     * Receives the service reference and the device name carried by the broadcast.
     */
    protected abstract void onGattServiceDiscovered(BluetoothLeService bluetoothLeService, String deviceName);

    /**
     * Receives the raw ACTION_DATA_AVAILABLE intent; the subclass reads its extras.
     */
    protected abstract void onReceiveDeviceReading(Intent intent);

    /**
     * With true it starts a low-latency scan, and with false it stops the scan using the same
     * callback. It does nothing if the adapter is missing or off.
     */
    protected final void scanLeDevice(boolean startOrStop) {
        Log.d(TAG, "------------- scanLeDevice: " + startOrStop);
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "------------- BLE not ready, return");
            return;
        }

        if (startOrStop) {
            ScanSettings.Builder scanSetting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // A null filter list reports every advertiser; name matching happens in
            // leScanCallback.
            bluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSetting.build(), leScanCallback);
        } else {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
    }

    /**
     * Scanning starts on the calling thread, and isDeviceConnected is checked again when the
     * UI-thread runnable runs. Either hook may therefore fire twice for one state.
     */
    protected final void onDeviceConnectivityChanged() {
        if (!isDeviceConnected() && isDeviceConnectivityRequired()) {
            scanLeDevice(true);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDeviceConnected()) {
                    Log.i(TAG, "[onDeviceConnectivityChanged] connected");
                    onDeviceConnected();
                } else {
                    Log.w(TAG, "[onDeviceConnectivityChanged] NOT connected");
                    onDeviceDisconnected();
                    // Without a connection on a screen that needs one, the user is asked again to
                    // enable Bluetooth.
                    if (isDeviceConnectivityRequired() && !requestingEnableBluetooth) {
                        ensureBluetoothEnabled();
                    }
                }
            }
        });
    }

    /**
     * Follows the service's link state, not deviceAddress; an address can be set while this is
     * still false.
     */
    protected final boolean isDeviceConnected() {
        return bluetoothLeService != null && bluetoothLeService.isConnected();
    }

    /**
     * Writes without reporting success; with a null characteristic or no bound service, nothing is
     * written, though the data is still logged.
     */
    protected final void issueCommand(BluetoothGattCharacteristic characteristic, byte[] data) {
        Log.d(TAG, "issueCommand: " + GenericDeviceReadingParser.getDataHex(data));
        if (characteristic != null) {
            Log.i(TAG, characteristic.getUuid().toString() + ": Write data = " + GenericDeviceReadingParser.getDataHex(data));
            characteristic.setValue(data);
            if (bluetoothLeService != null) {
                bluetoothLeService.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Returns the service's write result, or false when the characteristic is null or the service
     * is not bound.
     */
    protected final boolean issueCommandWtihReturn(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic != null) {
            Log.i(TAG, characteristic.getUuid().toString() + ": Write data = " + GenericDeviceReadingParser.getDataHex(data));
            characteristic.setValue(data);
            if (bluetoothLeService != null) {
                return bluetoothLeService.writeCharacteristicWithReturn(characteristic);
            }
        }
        return false;
    }

    protected GoogleApiClient getGoogleApiClient(){
        return googleApiClient;
    }

    /**
     * Every failed precondition in this class ends the screen through here.
     */
    protected void finishWithResultCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A cancelled request yields empty grantResults, and both that and a denial close the
        // screen; a grant needs no further action.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    finish();
                }
                return;
            }
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: this.closeConnection()");
        // Clearing the address and dropping the link on stop means that returning to the screen
        // always scans and picks a device again.
        deviceAddress = "";
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnect();
        }
        super.onStop();
    }
}
