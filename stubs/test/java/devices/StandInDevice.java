/*
 * A plain stand-in for a Bluetooth LE device, not a rebuilt device: it runs on Robolectric's
 * Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothDevice,
 * ShadowBluetoothGatt). It advertises a name, accepts the GATT connection the app makes, offers its
 * services and characteristics with their properties, answers the descriptor and characteristic
 * writes, and sends notification or indication frames that a subclass encodes from a value the test
 * gives.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public abstract class StandInDevice {

    /** The client characteristic configuration descriptor every notifying characteristic has. */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final long ADVERTISING_INTERVAL_MILLIS = 100;

    private final String name;
    private final String address;
    private final List<BluetoothGattService> services = new ArrayList<>();
    /** Descriptor values the app wrote to each characteristic's CCCD in this connection. */
    private final Map<UUID, byte[]> subscriptions = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean connected;
    private boolean refusingDescriptorWrites;
    private boolean advertising;

    protected StandInDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    protected final BluetoothGattService addService(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    /** A notifying or indicating characteristic also gets its CCCD. */
    protected final BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String uuid,
                                                                  int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Turns Bluetooth on and starts advertising: every 100 ms, while it is not connected, the
     * device is reported to the scans the app runs.
     */
    public StandInDevice advertise() {
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        final ScanResult result = new ScanResult(device, advertisingData(), -50, SystemClock.elapsedRealtimeNanos());
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        advertising = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!advertising) {
                    return;
                }
                if (!connected) {
                    // Every scan callback the app registered gets this result, whatever scan
                    // filters it passed. Android delivers a result only to scans whose filters
                    // match the device.
                    for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                handler.postDelayed(this, ADVERTISING_INTERVAL_MILLIS);
            }
        });
        return this;
    }

    /** The device is switched off: it drops the link and no longer advertises. */
    public void switchOff() {
        advertising = false;
        if (connected) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Every descriptor write is answered with a failure status until the link is dropped. */
    public void refuseDescriptorWritesUntilDisconnected() {
        refusingDescriptorWrites = true;
    }

    /** Whether the app enabled the notifications or indications of the characteristic. */
    public boolean isSubscribed(String characteristicUuid) {
        return subscriptions.containsKey(UUID.fromString(characteristicUuid));
    }

    /**
     * Sends a frame on the characteristic, as a notification or an indication as its properties
     * say, if the app subscribed to it with the matching descriptor value; otherwise, as a real
     * device, sends nothing. Returns whether the frame went out.
     */
    protected final boolean send(String characteristicUuid, byte[] frame) {
        BluetoothGattCharacteristic characteristic = characteristic(UUID.fromString(characteristicUuid));
        byte[] subscription = subscriptions.get(characteristic.getUuid());
        byte[] expected = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (!connected || !Arrays.equals(subscription, expected)) {
            return false;
        }
        characteristic.setValue(frame);
        appCallback.onCharacteristicChanged(gatt, characteristic, frame.clone());
        return true;
    }

    /** Sends the frame a little later, as a device answering a command does. */
    protected final void sendLater(final String characteristicUuid, final byte[] frame) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(characteristicUuid, frame);
            }
        });
    }

    /** A command the app wrote; a subclass answers it. */
    protected void onCommand(UUID characteristic, byte[] value) {
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException(name + " has no characteristic " + uuid);
    }

    /** Local name (0x09) and flags, as the device puts them in its advertising packet. */
    private ScanRecord advertisingData() {
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[3 + 2 + localName.length];
        data[0] = 2;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = (byte) (localName.length + 1);
        data[4] = 0x09;
        System.arraycopy(localName, 0, data, 5, localName.length);
        return ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, data));
    }

    /**
     * The app called connectGatt: the device takes the link a moment later, offering its services
     * for discovery. The app's callback is wrapped so the device sees what the app writes.
     */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new DeviceSide());
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(address);
            }
        });
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Sits between the GATT shadow and the app's callback: the device's side of the link. */
    private final class DeviceSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                subscriptions.clear();
                refusingDescriptorWrites = false;
            }
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (refusingDescriptorWrites) {
                status = BluetoothGatt.GATT_FAILURE;
            } else if (CCCD.equals(descriptor.getUuid())) {
                subscriptions.put(descriptor.getCharacteristic().getUuid(), descriptor.getValue().clone());
            }
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            appCallback.onCharacteristicWrite(g, characteristic, status);
            onCommand(characteristic.getUuid(), value);
        }
    }
}
