/*
 * Implementations decode a device's raw bytes and may attach the result to the Intent.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public interface IDeviceReadingParser {
    public boolean parseData(BluetoothDevice device, Intent intent, byte[] data);
}
