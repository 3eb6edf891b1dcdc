/*
 * Turns raw Bluetooth notification bytes from several weighing scale models into BMIScaleReading
 * or FatScaleReading objects and attaches them to the given Intent as extras. parseData picks a
 * decoder from the device name, then from the characteristic UUID and the packet length. Each
 * decoder builds a reading, marks it final or not, and stores it under one of the KEY_ constants
 * prefixed with the app package name. For the SDIC scale, state is kept across calls:
 * immediate-weight packets record whether the weight has settled, and result packets arrive in two
 * notifications that are joined in a hex string buffer before decoding. A true return means the
 * packet was recognised, even when no reading was attached.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.util.StringUtils;

public class WeighingScaleReadingParser implements IDeviceReadingParser {
    private static final String TAG = WeighingScaleReadingParser.class.getSimpleName();

    /**
     * Extra names are these suffixes appended to MainApplication.getAppPackageName(), so a
     * receiver must build the same full key to read a reading back.
     */
    public static final String KEY_BMI_SCALE_READING = "." + WeighingScaleReadingParser.class.getSimpleName()
            + ".BMIScaleReading";

    public static final String KEY_FAT_SCALE_READING = "." + WeighingScaleReadingParser.class.getSimpleName()
            + ".FatScaleReading";

    public static final String KEY_SA85T_WRITE_SUCCESS = "." + WeighingScaleReadingParser.class.getSimpleName()
            + ".KEY_SA85T_WRITE_SUCCESS";

    public static final String KEY_SA85T_READ_SUCCESS = "." + WeighingScaleReadingParser.class.getSimpleName()
            + ".KEY_SA85T_READ_SUCCESS";

    public static final String KEY_SA85T_INTERMEDIATE_COMPLETE = "." + WeighingScaleReadingParser.class.getSimpleName()
            + ".KEY_SA85T_INTERMEDIATE_COMPLETE";

    public static final String KEY_ITEK_INTERMEDIATE_COMPLETE = "." + WeighingScaleReadingParser.class.getSimpleName()
            + ".KEY_ITEK_INTERMEDIATE_COMPLETE";

    /**
     * Hex text of the SDIC result frame. A 20-byte packet replaces it and a 19-byte packet appends
     * to it before decoding, so the two halves must arrive in that order.
     */
    private String sa85tResultString = "";
    /**
     * Set by each SDIC immediate packet, true only when the last one reported a settled weight;
     * parseSa85tFinalValue decodes nothing while it is false.
     */
    private boolean sa85tImmediateMeasured = false;

    @Override
    public boolean parseData(final BluetoothDevice device, Intent intent, byte[] data) {
        // Read from the Intent, not from the device, and used only in the SDIC branch to tell
        // result, command and immediate-value packets apart.
        String serviceUUID = intent.getStringExtra("CHARACTERISTIC_UUID");
        String deviceName = device.getName();
        // Dispatch is by advertised device name; a device with null name is handled as unknown.
        switch (deviceName == null ? "" : deviceName) {
            case "Chipsea-BLE":
                // Only a 19-byte packet is decoded; any other length falls through to false.
                if (data.length == 19) {
                    return parseNewFatScaleReading(device, intent, data);
                }
                break;
            case "SDIC":
                if (serviceUUID.equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
                    // Notify: Result
                    intent.putExtra(MainApplication.getAppPackageName()
                            + WeighingScaleReadingParser.KEY_SA85T_READ_SUCCESS, true);

                    String dataString = "";
                    // Each packet drops its first two bytes. A 20-byte packet keeps 18 bytes and a
                    // 19-byte packet adds 17, so a complete result is 35 bytes, or 70 hex
                    // characters.
                    switch (data.length) {
                        case 19:
                            for (int i = 2; i <= 18; i++) {
                                dataString += String.format("%02X", data[i]);
                            }
                            sa85tResultString += dataString;
                            Log.i(TAG, "parseData: sa85tResultString: " + sa85tResultString);
                            // The buffer is not cleared after decoding, so another 19-byte packet
                            // without a new 20-byte one appends to the old text again.
                            return parseSa85tFinalValue(device, intent, StringUtils.hexStringToByteArray(sa85tResultString));

                        case 20:
                            for (int i = 2; i <= 19; i++) {
                                dataString += String.format("%02X", data[i]);
                            }
                            sa85tResultString = dataString;
                            break;
                    }
                    // Other lengths on this characteristic, and the first half of a result, still
                    // count as handled.
                    return true;
                }
                else if (serviceUUID.equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {
                    // Write: Command
                    intent.putExtra(MainApplication.getAppPackageName()
                            + WeighingScaleReadingParser.KEY_SA85T_WRITE_SUCCESS, true);
                    // Only a success flag is attached; the bytes of the written command are not
                    // decoded.
                    return true;
                }
                else if (serviceUUID.equalsIgnoreCase("0000fff3-0000-1000-8000-00805f9b34fb")
                        && data.length == 7) {
                    return parseSa85tImmediateValue(device, intent, data);
                }
                break;
            case "Cynerex Scales":
            case "SCALES":
            // Named Cynerex scales, generic scales and any unlisted name are told apart by length
            // alone: 4 bytes for weight only, 16 for body composition.
            default:
                if (data.length == 4) {
                    return parseBMIScaleReading(device, intent, data);
                }
                else if (data.length == 16) {
                    return parseFatScaleReading(device, intent, data);
                }
                break;
        }
        return false;
    }

    /**
     * Decodes a 7-byte SDIC live weight. Bytes 0 to 3 form a big-endian count of 0.1 units, byte 5
     * picks the unit, and the low three bits of byte 4 say whether the weight has settled. For
     * example, 00 00 02 BC is 700, giving 70.0 kg. A unit byte other than 0 or 1 leaves the
     * reading in kilograms.
     */
    private boolean parseSa85tImmediateValue(BluetoothDevice device, Intent intent, byte[] data) {
        BMIScaleReading reading = new BMIScaleReading(MeasurementUnit.KG);
        reading.setDeviceInfo(device);
        reading.setFinalValue(false);

        String weightStr = String.format("%02X", data[0]) + String.format("%02X", data[1])
                + String.format("%02X", data[2]) + String.format("%02X", data[3]);
        int weight = Integer.parseInt(weightStr, 16);

        switch (data[5]) {
            case 0:
                reading.setUnit(MeasurementUnit.KG);
                break;

            case 1:
                reading.setUnit(MeasurementUnit.POUND);
                // Compound assignment keeps weight an int, so the pound value is truncated: 700
                // becomes 1543 (from 1543.22), which gives 154.3.
                weight *= 2.2046;
                break;
        }

        reading.setWeight((double)weight * 0.1);

        // All three low bits set marks a settled weight, which goes out under the
        // intermediate-complete key and arms parseSa85tFinalValue. Any other value disarms it and
        // sends a plain live reading.
        byte immediateFlag = (byte)(data[4] & 0x07);
        if (immediateFlag == 0x07) {
            sa85tImmediateMeasured = true;
            intent.putExtra(MainApplication.getAppPackageName()
                    + WeighingScaleReadingParser.KEY_SA85T_INTERMEDIATE_COMPLETE, reading);
        } else {
            sa85tImmediateMeasured = false;
            intent.putExtra(MainApplication.getAppPackageName()
                    + WeighingScaleReadingParser.KEY_BMI_SCALE_READING, reading);
        }
        return true;
    }

    private boolean parseSa85tFinalValue(BluetoothDevice device, Intent intent, byte[] data) {
        // Ignores result frames unless the last immediate packet was settled and the buffer holds
        // a full result; returning true still marks the packet as handled.
        if (!sa85tImmediateMeasured || data.length < 31) {
            return true;
        }

        // Offsets below index the joined result buffer, and two-byte values are big-endian: bytes
        // 0x02 0xBC at 11 and 12 give 700, or 70.0 kg.
        FatScaleReading reading = new FatScaleReading();
        reading.setDeviceInfo(device);
        reading.setFinalValue(true);

        // Weight (Unit: 0.1kg)
        reading.setBodyWeightInKg((double)(((data[11] & 0xFF) << 8) | (data[12] & 0xFF)) * 0.1);

        //Fat (Unit: 0.1%)
        if ((byte)0xFF == data[17]) {
            reading.setHasFatPercentageError(true);
        } else {
            reading.setHasFatPercentageError(false);
            reading.setFatPercentage((double)(((data[17] & 0xFF) << 8) | (data[18] & 0xFF)) * 0.1);
        }

        //Bone (Unit: 0.1kg)
        reading.setBoneWeightInKg((double) (((data[27] & 0xFF) << 8) | (data[28] & 0xFF))
                * 0.1);

        //Muscle (Unit: 0.1kg)
        reading.setMusclePercentage((double) (((data[23] & 0xFF) << 8) | (data[24] & 0xFF))
                * 0.1);

        //Visceral Fat (Unit: 0.1)
        reading.setVisceraFatPercentage((double) (data[22] & 0xFF) * 0.1);

        //Water (Unit: 0.1%)
        reading.setWaterPercentage((double) (((data[29] & 0xFF) << 8) | (data[30] & 0xFF)) * 0.1);

        //BMR (Unit: 1)
        reading.setBasalMetabolicRate((data[25] & 0xFF) << 8 | (data[26] & 0xFF));

        intent.putExtra(MainApplication.getAppPackageName()
                + WeighingScaleReadingParser.KEY_FAT_SCALE_READING, reading);
        return true;
    }

    /**
     * Decodes a 4-byte weight-only frame: a 0xCB header means final, byte 1 is the unit, and bytes
     * 2 and 3 are a big-endian count of 0.1 units. For example, 03 20 is stored first as 800 and
     * then scaled to 80.0. An unknown unit byte leaves the kilogram unit from the constructor.
     */
    private boolean parseBMIScaleReading(BluetoothDevice device, Intent intent, byte[] data) {
        BMIScaleReading reading = new BMIScaleReading(MeasurementUnit.KG);
        reading.setDeviceInfo(device);

        if ((byte)0xCB == data[0]) {
            reading.setFinalValue(true);
        } else {
            reading.setFinalValue(false);
        }

        switch(data[1])
        {
            case (byte)0x00:
                reading.setUnit(MeasurementUnit.KG);
                break;

            case (byte)0x01:
                reading.setUnit(MeasurementUnit.POUND);
                break;

            case (byte)0x02:
                reading.setUnit(MeasurementUnit.STONE);
                break;
        }
        reading.setWeight(((data[2] & 0xff) << 8) | (data[3] & 0xff));
        reading.setWeight(reading.getWeight() * 0.1);

        intent.putExtra(MainApplication.getAppPackageName()
                + WeighingScaleReadingParser.KEY_BMI_SCALE_READING, reading);
        return true;
    }

    /**
     * Decodes the 16-byte body-composition frame. A 0xCF header means final and byte 1 is skipped.
     * Each later value is a big-endian count in the unit its order comment notes.
     */
    private boolean parseFatScaleReading(BluetoothDevice device, Intent intent, byte[] data) {
        FatScaleReading reading = new FatScaleReading();
        reading.setDeviceInfo(device);

        if ((byte)0xCF == data[0]) {
            reading.setFinalValue(true);
        } else {
            reading.setFinalValue(false);
        }

        //Order = 01, reserved

        //Order = 02
        int genderAndAge = data[2];
        if ((genderAndAge & 0x80) == 0) {
            reading.setGender(FatScaleReading.GENDER_FEMALE);
        } else {
            reading.setGender(FatScaleReading.GENDER_MALE);
        }
        reading.setAge(genderAndAge & 0x7f);

        //Order = 03
        if ((byte)60 == data[3] || (byte)61 == data[3]) {
            // error code, no height
        } else {
            // Read as an unsigned byte, so the height runs from 0 to 255 cm.
            reading.setBodyHeightInCm(data[3] & 0xFF);
        }

        //Order = 04, 05
        // Weight (Unit kg * 0.1)
        reading.setBodyWeightInKg((double)(((data[4] & 0xFF) << 8) | (data[5] & 0xFF)) * 0.1);

        // Order = 06, 07
        if ((byte)0xff == data[6]) {
            reading.setHasFatPercentageError(true);
        } else {
            reading.setHasFatPercentageError(false);
            reading.setFatPercentage((double)(((data[6] & 0xFF) << 8) | (data[7] & 0xFF)) * 0.1);
        }

        // Order = 08, bone
        // BONE (Unit: 0.1kg)
        reading.setBoneWeightInKg((double)(data[8] & 0xFF) * 0.1);

        // Order = 09, 10, Muscle (Unit: 0.1kg)
        reading.setMusclePercentage((double)(((data[9] & 0xFF) << 8) | (data[10] & 0xFF)) * 0.1);

        // Order = 11, Visceral fat (Unit: 0.1 level)
        reading.setVisceraFatPercentage((double)(data[11] & 0xFF) * 0.1);

        // Order = 12 & 13, Water (Unit 0.1%)
        reading.setWaterPercentage((double)(((data[12] & 0xFF) << 8) | (data[13] & 0xFF)) * 0.1);

        // Order = 14 & 15, BMR (Unit: 1)
        reading.setBasalMetabolicRate((data[14] & 0xFF) << 8 | (data[15] & 0xFF));

        intent.putExtra(MainApplication.getAppPackageName()
                + WeighingScaleReadingParser.KEY_FAT_SCALE_READING, reading);
        return true;
    }

    /**
     * Decodes the 19-byte Chipsea frame. Byte 4 is the lock status, and bytes 5 and 6 are a
     * big-endian weight in 0.1 kg, so 02 BC is 70.0 kg. A locked frame with non-zero fat bytes
     * carries the full body composition in bytes 7 to 17. Always returns true once called.
     */
    private boolean parseNewFatScaleReading(BluetoothDevice device, Intent intent, byte[] data) {
        byte lockStatus = data[4];
        Log.i(TAG, String.format("lockStatus = %02X", lockStatus));

        // Lock status 1 means settled; zero fat bytes then mean weight only, with no body
        // composition yet: it goes out as intermediate complete, so the app syncs again until
        // the body composition frame arrives.
        if (0x01 == lockStatus) {
            // Final Result or Intermediate Complete
            if (0x00 == data[7] && 0x00 == data[8]) {
                BMIScaleReading reading = new BMIScaleReading(MeasurementUnit.KG);
                reading.setDeviceInfo(device);
                reading.setFinalValue(false);
                Log.i(TAG, "It is Intermediate Result (intermediate complete)");

                reading.setWeight((double)(((data[5] & 0xFF) << 8) | (data[6] & 0xFF)) * 0.1);

                intent.putExtra(MainApplication.getAppPackageName() +
                        WeighingScaleReadingParser.KEY_ITEK_INTERMEDIATE_COMPLETE, reading);
            } else {
                // No error marker is checked in this frame, so hasFatPercentageError stays false.
                FatScaleReading reading = new FatScaleReading();
                reading.setDeviceInfo(device);
                reading.setFinalValue(true);
                Log.i(TAG, "It is Final Result");

                // Weight
                reading.setBodyWeightInKg((double)(((data[5] & 0xFF) << 8) | (data[6] & 0xFF)) * 0.1);

                // Fat
                reading.setFatPercentage((double)(((data[7] & 0xFF) << 8) | (data[8] & 0xFF)) * 0.1);

                // Water
                reading.setWaterPercentage((double)(((data[9] & 0xFF) << 8) | (data[10] & 0xFF)) * 0.1);

                // Muscle
                reading.setMusclePercentage((double)(((data[11] & 0xFF) << 8) | (data[12] & 0xFF)) * 0.1);

                // BMR
                reading.setBasalMetabolicRate((data[13] & 0xFF) << 8 | (data[14] & 0xFF));

                // Visceral Fat
                reading.setVisceraFatPercentage((double)(((data[15] & 0xFF) << 8) | (data[16] & 0xFF)) * 0.1);

                // Bone
                reading.setBoneWeightInKg((double)(data[17] & 0xFF) * 0.1);

                intent.putExtra(MainApplication.getAppPackageName()
                        + WeighingScaleReadingParser.KEY_FAT_SCALE_READING, reading);
            }

        } else {
            // Intermediate Result
            BMIScaleReading reading = new BMIScaleReading(MeasurementUnit.KG);
            reading.setDeviceInfo(device);
            reading.setFinalValue(false);
            Log.i(TAG, "It is Intermediate Result");

            reading.setWeight((double)(((data[5] & 0xFF) << 8) | (data[6] & 0xFF)) * 0.1);

            intent.putExtra(MainApplication.getAppPackageName()
                    + WeighingScaleReadingParser.KEY_BMI_SCALE_READING, reading);
        }

        return true;
    }
}
