/*
 * Builds outgoing command frames for the blood glucose meter. Each method assembles its frame as
 * uppercase hex text, two digits per byte, and then converts it with
 * StringUtils.hexStringToByteArray. The two time-setting frames read the clock once per call, so
 * every field in one frame comes from the same instant, in the default time zone and locale.
 * setTimeAndUnit also reads the signed-in user's preferred glucose unit.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodGlucoseMeter;

import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BloodGlucoseMeterCommandBuilder {
    private static final String TAG = BloodGlucoseMeterCommandBuilder.class.getSimpleName();

    public static byte[] requestDeviceCurrentReading() {
        return StringUtils.hexStringToByteArray("E2");
    }


    /**
     * Data content: [0x5A][0x0A][0x00][year][month][day][hour][minute][second][SUM]
     * Data Time: two-digit year, month, day, hour, minute, second, one byte each
     * Data SUM: low byte of (sum of all preceding bytes + 2)
     */
    public static byte[] handshakingData() {
        byte[] data = null;

        Date currentTime = new Date();
        String content = "";
        // 90 and 10 give the fixed header bytes 0x5A and 0x0A, and the third byte is fixed at
        // 0x00.
        String startHex = String.format("%02X", 90);
        String cmdHex = String.format("%02X", 10);
        String unitHex = String.format("%02X", 00);
        // Each time field is formatted as a decimal number and re-encoded as two hex digits, so a
        // minute of 45 becomes "2D". Every field fits in one byte because the two-digit year is at
        // most 99 and the other fields are at most 59.
        String yearHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("yy", Locale.getDefault())).format(currentTime)));
        String monthHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("M", Locale.getDefault())).format(currentTime)));
        String dayHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("d", Locale.getDefault())).format(currentTime)));
        String hourHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("H", Locale.getDefault())).format(currentTime)));
        String minuteHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("m", Locale.getDefault())).format(currentTime)));
        String secondHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("s", Locale.getDefault())).format(currentTime)));

        // Construct data without checksum first. Checksum will be calculated below.
        content += startHex;
        content += cmdHex;
        content += unitHex;
        content += yearHex;
        content += monthHex;
        content += dayHex;
        content += hourHex;
        content += minuteHex;
        content += secondHex;
        data = StringUtils.hexStringToByteArray(content);

        int contentByteSum = 0;
        // Every byte here is below 0x80 (the largest is 0x5A), so Java's signed bytes add up the
        // same as unsigned ones would.
        for (byte by:data) {
            contentByteSum += by;
        }

        contentByteSum += 2;

        // Only the low byte of the sum is appended. At the top end, 0x5A+0x0A+99+12+31+23+59+59 is
        // 383, plus 2 gives 385 = 0x181, so the checksum byte is 0x81.
        content = content + String.format("%02X",contentByteSum & 0xff );

        Log.i(TAG, "ff handshakingData: " + content);

        // The result is ten bytes: the nine content bytes followed by the checksum.
        return StringUtils.hexStringToByteArray(content);
    }

    /**
     * Data content: [0xA3][year][month][day][hour][minute][second][unit]
     * Data unit: 0x00 = mg/dl, 0x01 = mmol/l
     */
    public static byte[] setTimeAndUnit() {
        byte[] data = null;
        Date currentTime = new Date();
        String content = "";
        String cmdHex = String.format("%02X", 0xa3);
        String yearHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("yy", Locale.getDefault())).format(currentTime)));
        String monthHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("M", Locale.getDefault())).format(currentTime)));
        String dayHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("d", Locale.getDefault())).format(currentTime)));
        String hourHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("H", Locale.getDefault())).format(currentTime)));
        String minuteHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("m", Locale.getDefault())).format(currentTime)));
        String secondHex = String.format("%02X", Integer.parseInt((new SimpleDateFormat("s", Locale.getDefault())).format(currentTime)));
        // The unit byte follows the preferred glucose unit. Anything other than MMOL_PER_L, null
        // included, is sent as 0x00 (mg/dl).
        MeasurementUnit unit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.GLUCOSE);
        content += cmdHex;
        content += yearHex;
        content += monthHex;
        content += dayHex;
        content += hourHex;
        content += minuteHex;
        content += secondHex;
        if (unit == MeasurementUnit.MG_PER_DL) {
            content += String.format("%02X", 0);
        } else if (unit == MeasurementUnit.MMOL_PER_L) {
            content += String.format("%02X", 1);
        } else {
            content += String.format("%02X", 0);
        }

        Log.i(TAG, "ff setTimeAndUnit: " + content);

        // Unlike handshakingData, this eight-byte frame carries no checksum.
        data = StringUtils.hexStringToByteArray(content);
        return data;
    }
}
