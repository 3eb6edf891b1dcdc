/*
 * Holds Bluetooth Low Energy GATT service and characteristic UUIDs, as strings, together with the
 * advertised device names for each supported health device, for matching a found device by name
 * and then finding the service and characteristics to write commands to and read measurements
 * from. Top-level constants cover the measuring tape, toothbrush and pill box. Each nested class
 * groups one device variant's service, characteristics, names and an IS_ENABLED flag. Every member
 * is a constant, so there is no shared state and no call order.
 */
package hk.com.cynerex.android.projects.andesfit;

public class CynerexGattAttributes {

    /**
     * Most UUIDs here use the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb with a
     * 16-bit short id in the xxxx slot; for the tape these are fff3 for commands and fff4 for
     * measurements, inside service fff0.
     */
    public static final String MEASURING_TAPE_COMMAND_CHARACTERISTIC 		= "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String MEASURING_TAPE_MEASUREMENT_SERVICE 			= "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String MEASURING_TAPE_MEASUREMENT_CHARACTERISTIC 	= "0000fff4-0000-1000-8000-00805f9b34fb";

    /**
     * Names are exact strings, and "S-Power" also appears in the pill box list, so that name alone
     * does not single out one device type; the array is final only as a reference, so its elements
     * can still be reassigned.
     */
    public static final String[] MEASURING_TAPE_DEVICE_NAMES 	= new String[]{"Cynerex-Tape",
                                                                               "S-Power"};

    /**
     * These three UUIDs share one custom 128-bit base and differ only in the last four hex digits,
     * following the same FFF0 service, FFF3 command and FFF4 measurement pattern as the tape.
     */
    public static final String TOOTHBRUSH_COMMAND_CHARACTERISTIC = "456C6563-546F-6F74-6862-72757368FFF3";
    public static final String TOOTHBRUSH_MEASUREMENT_SERVICE = "456C6563-546F-6F74-6862-72757368FFF0";
    public static final String TOOTHBRUSH_MEASUREMENT_CHARACTERISTIC = "456C6563-546F-6F74-6862-72757368FFF4";

    /**
     * 0x180F and 0x2A19 are the standard Battery Service and Battery Level characteristic, and the
     * pill box uses the same pair.
     */
    public static final String TOOTHBRUSH_BATTERY_SERVICE = "0000180F-0000-1000-8000-00805F9B34FB";
    public static final String TOOTHBRUSH_BATTERY_CHARACTERISTIC = "00002A19-0000-1000-8000-00805F9B34FB";

    public static final String[] TOOTHBRUSH_DEVICE_NAMES  	= new String[]{"Cynerex-Toothbrush",
                                                                                   "TOOTHBRUSH"};

    /**
     * These are the tape's UUIDs in upper case; UUID.fromString parses both spellings to equal
     * values, but String.equals between the two spellings returns false.
     */
    public static final String PILL_BOX_COMMAND_CHARACTERISTIC = "0000FFF3-0000-1000-8000-00805F9B34FB";
    public static final String PILL_BOX_MEASUREMENT_SERVICE = "0000FFF0-0000-1000-8000-00805F9B34FB";
    public static final String PILL_BOX_MEASUREMENT_CHARACTERISTIC = "0000FFF4-0000-1000-8000-00805F9B34FB";

    public static final String PILL_BOX_BATTERY_SERVICE = "0000180F-0000-1000-8000-00805F9B34FB";
    public static final String PILL_BOX_BATTERY_CHARACTERISTIC = "00002A19-0000-1000-8000-00805F9B34FB";

    public static final String[] PILL_BOX_DEVICE_NAMES  	= new String[]{"Pill-Reminder",
                                                                                   "S-Power",
                                                                                   "PILLSBOX"};


    // This is a standard UUID - just a reminder
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * IS_ENABLED in each nested class is a compile-time constant, so Java inlines it into any
     * class that reads it, and changing it takes effect only after those classes are recompiled.
     */
    public static class WeighingScaleType1 {

        public static final boolean IS_ENABLED = true; //Weighing Scale

        public static final String WEIGHT_MEASUREMENT_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
        public static final String WEIGHT_MEASUREMENT_CHARACTERISTIC = "0000fff4-0000-1000-8000-00805f9b34fb";

        public static final String DEVICE_NAME_1 = "Cynerex Scales";
        public static final String DEVICE_NAME_2 = "SCALES";

    } //WeighingScaleType1

    /**
     * Shares service fff0 with the other scale types, but its measurement characteristic is fff1,
     * with fff2 alongside, rather than fff4 as in type 1.
     */
    public static class WeighingScaleType2 {

        public static final boolean IS_ENABLED = true; //Weighing Scale

        public static final String WEIGHT_MEASUREMENT_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";

        public static final String WEIGHT_MEASUREMENT_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";

        public static final String WEIGHT_MEASUREMENT_CHARACTERISTIC_FFF2 = "0000fff2-0000-1000-8000-00805f9b34fb";

        public static final String DEVICE_NAME_1 = "Chipsea-BLE";

    } //WeighingScaleType2

    /**
     * Uses the same fff0 service as types 1 and 2 and lists three characteristics, fff1 to fff3,
     * so only its name tells it apart from type 2 when both are present.
     */
    public static class WeighingScaleType3 {

        public static final boolean IS_ENABLED = true; //Weighing Scale

        public static final String WEIGHT_MEASUREMENT_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";

        public static final String WEIGHT_MEASUREMENT_CHARACTERISTIC_FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";

        public static final String WEIGHT_MEASUREMENT_CHARACTERISTIC_FFF2 = "0000fff2-0000-1000-8000-00805f9b34fb";

        public static final String WEIGHT_MEASUREMENT_CHARACTERISTIC_FFF3 = "0000fff3-0000-1000-8000-00805f9b34fb";

        public static final String DEVICE_NAME_1 = "SDIC";

    } //WeighingScaleType3

    public static class ThermometerType1 {

        public static final boolean IS_ENABLED = true; //Thermometer

        /**
         * 0x1809 and 0x2A1C are the standard Health Thermometer service and Temperature
         * Measurement characteristic.
         */
        public static final String TEMPERATURE_MEASUREMENT_SERVICE = "00001809-0000-1000-8000-00805f9b34fb";
        public static final String TEMPERATURE_MEASUREMENT_CHARACTERISTIC = "00002a1c-0000-1000-8000-00805f9b34fb";

        public static final String DEVICE_NAME_1 = "Tem BH";
        public static final String DEVICE_NAME_2 = "TEMP";

    } //ThermometerType1

    public static class ThermometerType2 {

        public static final boolean IS_ENABLED = true; //Thermometer

        public static final String TEMPERATURE_MEASUREMENT_SERVICE = "0000fc00-0000-1000-8000-00805f9b34fb";
        public static final String TEMPERATURE_MEASUREMENT_CHARACTERISTIC = "0000fca1-0000-1000-8000-00805f9b34fb";

        /**
         * "ClinkBlood" is also the name in BloodPressureMeterType2, so a match on this name fits
         * both classes and the service UUID has to decide between them.
         */
        public static final String DEVICE_NAME_1 = "ClinkBlood";

    } //ThermometerType2

    public static class BloodGlucoseMeterType1 {

        public static final boolean IS_ENABLED = true; //Blood Glucose Meter

        public static final String BLOOD_GLUCOSE_METER_MEASUREMENT_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";

        /**
         * fff1 gives this meter a second command characteristic next to fff3, both in service
         * fff0.
         */
        public static final String BLOOD_GLUCOSE_METER_ADFB27_COMMAND_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";  //ADFB27
        public static final String BLOOD_GLUCOSE_METER_COMMAND_CHARACTERISTIC = "0000fff3-0000-1000-8000-00805f9b34fb";
        public static final String BLOOD_GLUCOSE_METER_MEASUREMENT_CHARACTERISTIC = "0000fff4-0000-1000-8000-00805f9b34fb";

        public static final String DEVICE_NAME_1 = "Cynerex GL";
        public static final String DEVICE_NAME_2 = "GLU";
        public static final String DEVICE_NAME_3 = "GLU_01";

    } //BloodGlucoseMeterType1

    public static class BloodPressureMeterType1 {

        public static final boolean IS_ENABLED = true; //Blood Pressure Meter

        public static final String BLOOD_PRESSURE_METER_MEASUREMENT_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";

        public static final String BLOOD_PRESSURE_METER_COMMAND_CHARACTERISTIC = "0000fff3-0000-1000-8000-00805f9b34fb";
        public static final String BLOOD_PRESSURE_METER_MEASUREMENT_CHARACTERISTIC = "0000fff4-0000-1000-8000-00805f9b34fb";

        public static final String DEVICE_NAME_1 = "Cynerex BP";
        public static final String DEVICE_NAME_2 = "BPM";
        public static final String DEVICE_NAME_3 = "BPM_01";

    } //BloodPressureMeterType1

    public static class BloodPressureMeterType2 {

        public static final boolean IS_ENABLED = true; //Blood Pressure Meter

        /**
         * This service and its two characteristics share one custom 128-bit tail and differ only
         * in the first byte: 00 for the service, 01 for the command and 02 for the measurement.
         */
        public static final String BLOOD_PRESSURE_METER_MEASUREMENT_SERVICE = "00005970-6d75-4753-5053-676e6f6c7553";

        public static final String BLOOD_PRESSURE_METER_COMMAND_CHARACTERISTIC = "01005970-6d75-4753-5053-676e6f6c7553";
        public static final String BLOOD_PRESSURE_METER_MEASUREMENT_CHARACTERISTIC = "02005970-6d75-4753-5053-676e6f6c7553";

        public static final String DEVICE_NAME_1	= "ClinkBlood";

    } //BloodPressureMeterType2

    public static class OximeterType1 {

        public static final boolean IS_ENABLED = true; //Oximeter

        /**
         * These custom UUIDs differ only in the last byte of the first group: 80 for the service,
         * 82 for the command and 81 for the measurement, so the command id is above the
         * measurement id, unlike the fff3 and fff4 order elsewhere.
         */
        public static final String OXIMETER_MEASUREMENT_SERVICE = "CDEACB80-5235-4C07-8846-93A37EE6B86D";

        public static final String OXIMETER_COMMAND_CHARACTERISTIC = "CDEACB82-5235-4C07-8846-93A37EE6B86D";
        public static final String OXIMETER_MEASUREMENT_CHARACTERISTIC = "CDEACB81-5235-4C07-8846-93A37EE6B86D";

        public static final String DEVICE_NAME_1 = "Medical";
        public static final String DEVICE_NAME_2 = "OXI";
        public static final String DEVICE_NAME_3 = "My Oximeter";

    } //OximeterType1
}
