/*
 * Builds oximeter commands as hex strings and turns them into bytes. The alert-level request is
 * the single byte 01. The alert-limit command is opcode 02 followed by four one-byte limits, in
 * the order SpO2 high, SpO2 low, pulse high, pulse low.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter;

import hk.com.cynerex.android.projects.andesfit.util.StringUtils;

public class OximeterCommandBuilder {
    private static final String TAG = OximeterCommandBuilder.class
            .getSimpleName();

    private static final String REQUEST_ALERT_LEVEL_COMMAND = "01";
    private static final String SET_ALERT_LIMIT_COMMAND = "02";

    public static byte[] requestAlertLevel() {
        return StringUtils.hexStringToByteArray(REQUEST_ALERT_LEVEL_COMMAND);
    }

    /**
     * Each limit must lie between 0 and 255. %02X gives two uppercase hex digits, for example 95
     * becomes "5F", while a larger value produces extra digits and shifts every field after it.
     */
    public static byte[] setAlertLimit(int spo2High, int spo2Low, int pulseHigh, int pulseLow) {
        return StringUtils.hexStringToByteArray
                (SET_ALERT_LIMIT_COMMAND
                + String.format("%02X", spo2High)
                + String.format("%02X", spo2Low)
                + String.format("%02X", pulseHigh)
                + String.format("%02X", pulseLow)
        );
    }
}
