package hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale;

import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds byte commands for the scales; each is assembled as a hex string, two hex digits per byte,
 * then converted to bytes in one step.
 */
public class WeightingScaleCommandBuilder {
    
    private static final String TAG = "WeightingScaleCommandBuilder";
    
    /*  Command sending to SA85T for function Sync Time,
     *  Preferred Measuring Unit (Metric)
     */
    public static byte[] sa85tSyncTimeUnit() {
        Date now = new Date();
        // Seconds since the epoch; "%08X" fills 4 bytes while the value stays below 0x100000000,
        // and a wider value would make the string longer and shift every later field.
        long timestamp = now.getTime() / 1000L;          // time in second
        String command = "";                    //  2 bytes header + 1 byte command + 4 bytes timestamps + 1 bytes unit data
        command += String.format("%04X", 0x4100);       //  2 bytes header
        command += String.format("%02X", 0x84);         //  1 byte command
        command += String.format("%08X", timestamp);    //  4 bytes timestamps
        // Any unit other than pound, including none, falls back to the kilogram code.
        MeasurementUnit unit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.WEIGHT);
        if (unit == MeasurementUnit.KG) {
            command += String.format("%02X", 0x00);     //  1 byte unit data,  Kg = 0x00
        }else if (unit == MeasurementUnit.POUND) {
            command += String.format("%02X", 0x01);     //  1 byte unit data,  lbs = 0x01
        }else{
            command += String.format("%02X", 0x00);     //  1 byte unit data,  Kg = 0x00
        }
        return StringUtils.hexStringToByteArray(command);
    }

    /*  Command sending to SA85T,
     *  to set the UserProfile info,
     *  User Height (cm),
     *  User Age (year),
     *  User Gender,
     *  User Aim of Exercise (2 bytes, NULL = 0x0000)
     */
    public static byte[] sa85tSetUserInfo(UserProfile profile) {
        Date now = new Date();
        String command = "";                                    //  2 bytes header + 1 byte command + 4 bytes timestamps + 2 bytes height + 1 byte age + 1 byte gender + 2 bytes Aim 
        command += String.format("%04X", 0x8100);               //  2 bytes header
        command += String.format("%02X", 0x81);                 //  1 byte command
        command += String.format("%08X", 0x00);                 //  4 bytes timestamps, reserved field 0x00
        // Height is rounded to whole centimetres in 2 bytes, so 172.6 cm becomes 173, sent as
        // 00AD.
        command += String.format("%04X", Math.round(profile.getHeightInCm()));         //  2 bytes height
        // An age above 255 would print three hex digits and push every later byte one nibble out
        // of place.
        command += String.format("%02X", profile.getAge());               //  1 byte age
        // Gender 1 maps to 1, gender 2 maps to 0, and any other value also maps to 1.
        command += String.format("%02X", (profile.getGender() == 1) ? 1 : (profile.getGender() == 2 ? 0 : 1));    //  1 byte gender
        command += String.format("%04X", 0x00);                 //  2 bytes Aim option

        return StringUtils.hexStringToByteArray(command);
    }
    
    /*  Command sending to SA85T,
     *  to get the measurement result
     */
    public static byte[] sa85tGetResult(UserProfile profile) {
        Date now = new Date();
        
        String command = "";                    //  2 bytes header + 1 bytes command + 4 bytes timestamp options
        command += String.format("%04X", 0x4100); //  2 bytes header
        command += String.format("%02X", 0x82);   //  1 byte command
        command += String.format("%08X", 0x00);   //  4 bytes timestamps options
        
        return StringUtils.hexStringToByteArray(command);
    }
    
    /*  Command sending to SA85T, 
     *  acknowledge that the measurement was read
     */
    public static byte[] sa85tReadSuccess() {
        Date now = new Date();
        
        String command = "";                    //  1 byte acknowledgement
        // The whole acknowledgement is the single byte 0x01.
        command += String.format("%02X", 0x01); //  1 byte option
        
        return StringUtils.hexStringToByteArray(command);
    }
    
    /*  Commands sending to iTekCare
     *  Synchronize Time
     */
    public static byte[] issueItekSyncCommand(UserProfile profile) {
        Date now = new Date();
        
        // Kept apart from the command string so that the XOR checksum below starts at head 1 and
        // leaves 0xCA out.
        String head = String.format("%02X", 0xCA); // 1 byte head 0: 0xCA, not covered by the checksum
        String command = "";                    // 3 bytes head + 6 bytes date time + 4 bytes reserved + 3 bytes profile + 1 byte checksum + 2 bytes tail
        command += String.format("%02X", 0x10); // 1 byte head 1: 0x10
        command += String.format("%02X", 0x0E); // 1 bytes head 2: 0x0E
        command += String.format("%02X", 0x01); // 1 bytes head 3: 0x01
        // Each date part is formatted as decimal text and parsed back to an int, so each byte
        // holds the plain number; year is two digits, so 2024 becomes 24, sent as 0x18.
        command += String.format("%02X", Integer.parseInt(
                (new SimpleDateFormat("yy", Locale.getDefault())).format(now)
                , 10));                         // 1 bytes year
        command += String.format("%02X", Integer.parseInt(
                (new SimpleDateFormat("M", Locale.getDefault())).format(now)
                , 10));                         // 1 bytes month
        command += String.format("%02X", Integer.parseInt(
                (new SimpleDateFormat("d", Locale.getDefault())).format(now)
                , 10));                         // 1 bytes day
        // "H" is the 0 to 23 hour, so 3 pm is sent as 0x0F.
        command += String.format("%02X", Integer.parseInt(
                (new SimpleDateFormat("H", Locale.getDefault())).format(now)
                , 10));                         // 1 bytes hour
        command += String.format("%02X", Integer.parseInt(
                (new SimpleDateFormat("m", Locale.getDefault())).format(now)
                , 10));                         // 1 bytes minute
        command += String.format("%02X", Integer.parseInt(
                (new SimpleDateFormat("s", Locale.getDefault())).format(now)
                , 10));                         // 1 bytes second
        
        command += String.format("%08X", 0x00); // 4 bytes timestamps, reserved field 0x00
        command += String.format("%02X", 
                (profile.getGender() == 1) ? 1 : (profile.getGender() == 2 ? 0 : 1));    // 1 bytes gender
        command += String.format("%02X", profile.getAge());                         // 1 bytes age
        // Only 1 byte here, unlike the 2 bytes in sa85tSetUserInfo; a height over 255 cm would
        // produce an extra hex digit and misalign the frame.
        command += String.format("%02X", Math.round(profile.getHeightInCm()));       // 1 bytes height
        
        byte[] data = StringUtils.hexStringToByteArray(command);
        
        // The checksum is the XOR of every byte from head 1 through height; for bytes 10, 0E, 01
        // the running value is 10 ^ 0E = 1E, then 1E ^ 01 = 1F.
        byte checksum = 0;
        boolean isFirstByte = true;
        for (byte thisByte : data) {
            if (isFirstByte) {
                checksum = thisByte;
                isFirstByte = false;
            }else{
                checksum = (byte) (checksum ^ thisByte);    // xor down all the command
            }
        }
        
        // "%02X" on a byte gives two digits even when it is negative, because the argument is
        // boxed as Byte.
        command += String.format("%02X", checksum);
        // The two tail bytes are zero and follow the checksum, so they are not covered by it.
        command += String.format("%02X", 0x00);
        command += String.format("%02X", 0x00);
        
        data = StringUtils.hexStringToByteArray(head + command);
        
        return data;
    }
}
