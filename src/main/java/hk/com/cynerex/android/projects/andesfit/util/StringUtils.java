package hk.com.cynerex.android.projects.andesfit.util;

/**
 * Hex string helpers for the device commands.
 */
public class StringUtils {

    private static final String TAG = StringUtils.class.getSimpleName();

    /**
     * "0AFF" gives {0x0A, (byte) 0xFF}; the text must hold an even number of hex digits.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // An odd length throws StringIndexOutOfBoundsException on the last digit; a non-hex
            // character counts as -1 and spoils that byte.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 10 gives "0A".
     */
    public static String getTwoDigitsHexString(int value) {
        // Values over 255 give more digits, e.g. 256 gives "100", and -1 gives "FFFFFFFF".
        return String.format("%02X", value);
    }
}
