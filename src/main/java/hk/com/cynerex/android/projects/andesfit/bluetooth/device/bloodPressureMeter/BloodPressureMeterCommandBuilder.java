/*
 * Builds the byte commands sent to a blood pressure meter. Each command is first written as a hex
 * string and then turned into bytes by StringUtils.hexStringToByteArray. The connect command is a
 * fixed value. The time-update command stamps the phone's current local date and time between a
 * fixed header and footer.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter;

import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.util.StringUtils;

import java.util.Calendar;

public class BloodPressureMeterCommandBuilder {
    private static final String TAG = BloodPressureMeterCommandBuilder.class
            .getSimpleName();

    private static final String CONNECT_COMMAND = "0400A0A4";
    private static final String UPDATE_TIME_COMMAND = "FDFDFA09";
    private static final String FOOTER_COMMAND = "0D0A";

    public static byte[] setConnectCommand() {
        return StringUtils.hexStringToByteArray(CONNECT_COMMAND);
    }

    public static byte[] updateTimeCommand() {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        sb.append(UPDATE_TIME_COMMAND);
        // The year is reduced modulo 100 so that only its last two digits are sent in one field,
        // for example 2024 becomes 24.
        sb.append(StringUtils.getTwoDigitsHexString(cal.get(Calendar.YEAR) % 100));
        // Calendar.MONTH is zero-based, with January as 0, so adding 1 sends the months as 1 to
        // 12.
        sb.append(StringUtils.getTwoDigitsHexString(cal.get(Calendar.MONTH) + 1));
        sb.append(StringUtils.getTwoDigitsHexString(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append(StringUtils.getTwoDigitsHexString(cal.get(Calendar.HOUR_OF_DAY)));
        sb.append(StringUtils.getTwoDigitsHexString(cal.get(Calendar.MINUTE)));
        sb.append(StringUtils.getTwoDigitsHexString(cal.get(Calendar.SECOND)));
        // The footer follows the six fields, which are sent in the order year, month, day, hour,
        // minute, second.
        sb.append(FOOTER_COMMAND);

        Log.d(TAG, "updateTimeCommand: " + sb.toString());
        return StringUtils.hexStringToByteArray(sb.toString());
    }
}
