/*
 * Wraps one Android GATT client for an activity that binds to it: the activity calls initialize,
 * then connect with a device address, and learns the outcome from broadcasts limited to this app,
 * sent by the GATT callback. Once services are discovered, the activity can list them, enable
 * notifications through setCharacteristicNotification and write characteristics. Incoming
 * notification bytes go to the IDeviceReadingParser given to setReadingParser, which fills the
 * data intent; only data it recognises is broadcast. Static helpers check and request the runtime
 * Bluetooth permissions, whose set depends on the API level. Unbinding closes the client.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import hk.com.cynerex.android.projects.andesfit.CynerexGattAttributes;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that manages the connection to one GATT server and broadcasts its events; the
 * received notifications are handed to the reading parser set by the bound activity.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * The action names and the device-name extra start with this prefix, so a receiver's filter
     * must use the full constants, not the short suffixes.
     */
    private static final String PREFIX = "hk.com.cynerex.android.projects.andesfit.bluetooth.le.";

    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_DESCRIPTOR_WROTE = PREFIX + "ACTION_DESCRIPTOR_WROTE";
    public static final String ACTION_DESCRIPTOR_WRITE_FAILED = PREFIX + "ACTION_DESCRIPTOR_WRITE_FAILED";

    /**
     * Sent with ACTION_GATT_SERVICES_DISCOVERED; its value can be null when the device advertises
     * no name.
     */
    public static final String BROADCAST_EXTRA_DEVICE_NAME = PREFIX + "EXTRA_DEVICE_NAME";
    /**
     * The UUID string of the characteristic a reading came from; WeighingScaleReadingParser reads
     * this key.
     */
    public static final String EXTRA_CHARACTERISTIC_UUID = "CHARACTERISTIC_UUID";

    /**
     * Request code given to ActivityCompat.requestPermissions, so the activity's permission-result
     * callback receives 1002 for this request.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1002;

    /**
     * Returned by onBind so that a client in the same process can cast it to LocalBinder and call
     * getService.
     */
    private final IBinder binder = new LocalBinder();

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address the current GATT client was created for; connect compares against it to decide
     * whether to reuse the client, and close clears it.
     */
    private String bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Written on the GATT callback thread and read from the caller's thread by isConnected, hence
     * volatile.
     */
    private volatile boolean connected = false;
    /**
     * Must be set before the first notification arrives, because onDataReceived calls it for every
     * notification.
     */
    private IDeviceReadingParser readingParser;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState chooses the branch; other states, such as connecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // discoverServices only reports whether discovery started, and that is merely
                // logged; the outcome arrives later in onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so a listener waiting for
            // ACTION_GATT_SERVICES_DISCOVERED gets no event; only the log records the status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
                intent.putExtra(BROADCAST_EXTRA_DEVICE_NAME, gatt.getDevice().getName());
                broadcastUpdate(intent);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each descriptor write, including the one from setCharacteristicNotification, ends in
            // exactly one of these two actions, chosen by the GATT status.
            broadcastUpdate(new Intent(status == BluetoothGatt.GATT_SUCCESS
                    ? ACTION_DESCRIPTOR_WROTE : ACTION_DESCRIPTOR_WRITE_FAILED));
        }

        // Called up to API 32; from API 33 the platform calls the overload with the value instead,
        // whose default would call this one, so each notification is handled once.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onDataReceived(gatt.getDevice(), characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onDataReceived(gatt.getDevice(), characteristic, value);
        }
    };

    /**
     * Hands back the service object itself, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT client is released when the activity unbinds.
        close();
        return super.onUnbind(intent);
    }

    private void broadcastUpdate(Intent intent) {
        // Limiting the broadcast to this app's package means only this app's receivers get device
        // events and data.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * A notification or indication: the intent is broadcast only if the parser recognised the data.
     */
    private void onDataReceived(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] data) {
        // The parser gets this intent and adds its own extras to it; its return value decides
        // whether anything is sent.
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // Set before parsing so the parser can tell which characteristic the bytes came from.
        intent.putExtra(EXTRA_CHARACTERISTIC_UUID, characteristic.getUuid().toString());
        if (readingParser.parseData(device, intent, data)) {
            broadcastUpdate(intent);
        }
    }

    public void setReadingParser(IDeviceReadingParser readingParser) {
        this.readingParser = readingParser;
    }

    /**
     * @return false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // The adapter is fetched once and cached; on later calls this block is skipped and the
        // method returns true.
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // getAdapter gives null on a device without Bluetooth, which is the second case that
        // returns false.
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server of the device; the result is reported by broadcast. A GATT client
     * of the same address is reused.
     */
    public boolean connect(final String address) {
        // initialize must have succeeded first; a null address is also refused.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // A second connect to the same address reuses the existing client, and the result of its
        // connect call is returned directly.
        if (address.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing bluetoothGatt for connection.");
            return bluetoothGatt.connect();
        }

        // Any client for another device is closed first, so the service holds at most one GATT
        // client.
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct attempt; returning true only means the attempt
        // started, and the outcome comes through gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Stored only after the client is created, so a later connect with the same address takes
        // the reuse branch.
        bluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Starts a disconnect but keeps the client, so a later connect to the same address can reuse
     * it; ACTION_GATT_DISCONNECTED follows through the callback.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT client and resets the address and the connected flag; connect calls it
     * before creating a new client and onUnbind calls it too. It sends no broadcast itself.
     */
    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        bluetoothDeviceAddress = null;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect has created a client; the list is filled only once
        // ACTION_GATT_SERVICES_DISCOVERED has been sent.
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /**
     * Enables or disables the notification locally and writes the client characteristic
     * configuration descriptor with the given value (ENABLE_NOTIFICATION_VALUE,
     * ENABLE_INDICATION_VALUE...); the write is reported by ACTION_DESCRIPTOR_WROTE or
     * ACTION_DESCRIPTOR_WRITE_FAILED.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled,
                                              byte[] descriptorValue) {
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return;
        }
        // This local switch only routes notifications to the callback; the device starts sending
        // them after the descriptor below is written.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(CynerexGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // If the characteristic has no client configuration descriptor, nothing is written and no
        // descriptor broadcast follows.
        if (descriptor != null) {
            descriptor.setValue(descriptorValue);
            // The boolean from writeDescriptor is dropped; success or failure is reported only
            // through onDescriptorWrite.
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes the value already set on the characteristic.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The result of writeCharacteristicWithReturn is dropped.
        writeCharacteristicWithReturn(characteristic);
    }

    /**
     * Returns false when no client exists or when the stack refuses to queue the write; true only
     * means the write was started.
     */
    public boolean writeCharacteristicWithReturn(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return false;
        }
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    private static String[] getRequiredPermissions() {
        // From Android 12 (API 31), the Bluetooth scan and connect permissions apply; older
        // versions need fine location to scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * @return whether the permissions that scanning and connecting need are granted.
     */
    public static boolean hasPermissions(Context context) {
        // Every required permission must be granted; the first missing one makes the result false.
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens this app's page in the system settings, where the user can grant the permissions.
     */
    public static void openSettingPage(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void requestBluetoothPermission(Activity activity) {
        // Asks only when at least one permission is missing; the answer reaches the activity's
        // permission-result callback with REQUEST_BLUETOOTH_PERMISSIONS.
        if (!hasPermissions(activity)) {
            ActivityCompat.requestPermissions(activity, getRequiredPermissions(), REQUEST_BLUETOOTH_PERMISSIONS);
        }
    }
}
