package hk.com.cynerex.android.projects.andesfit.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every device reading: remembers which device sent it. Subclasses write their own fields
 * after calling super.writeToParcel and read them back after super.readFromParcel.
 */
public abstract class BaseReading implements Parcelable {
    private String deviceName;
    private String deviceAddress;
    private String deviceManufacturer;

    /**
     * Takes the advertised name and the address of the device; a BluetoothDevice tells no
     * manufacturer, so getDeviceManufacturer stays null (the measure request sends it as "").
     */
    public void setDeviceInfo(BluetoothDevice device) {
        // The name may be null when the device advertises none.
        this.deviceName = device.getName();
        this.deviceAddress = device.getAddress();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel field by field. Subclasses append their fields after
        // these three.
        dest.writeString(deviceName);
        dest.writeString(deviceAddress);
        dest.writeString(deviceManufacturer);
    }

    protected void readFromParcel(Parcel in) {
        deviceName = in.readString();
        deviceAddress = in.readString();
        deviceManufacturer = in.readString();
    }
}
