/*
 * A plain stand-in for the classic weighing scale ("Cynerex Scales" / "SCALES"), not a rebuilt
 * device: service 0xFFF0 with the notifying 0xFFF4 characteristic, sending 4-byte weight frames and
 * 16-byte body composition frames encoded from the values a test gives.
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class CynerexScale extends StandInDevice {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String MEASUREMENT = "0000fff4-0000-1000-8000-00805f9b34fb";

    /** Height byte meaning "no height set on the scale". */
    private static final int NO_HEIGHT = 60;

    public CynerexScale(String name) {
        super(name, "C0:FF:EE:00:00:01");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** Header 0xCA while the weight moves, 0xCB once it is locked; unit 0 = kg; weight in 0.1 kg. */
    public boolean sendWeight(double kg, boolean locked) {
        int weight = BodyComposition.tenths(kg);
        return send(MEASUREMENT, new byte[]{(byte) (locked ? 0xCB : 0xCA), 0x00,
                (byte) (weight >> 8), (byte) weight});
    }

    /**
     * The final body composition frame (header 0xCF) of a user the scale knows only by sex and age,
     * with no height set on the scale.
     */
    public boolean sendBodyComposition(BodyComposition c, boolean male, int age) {
        int weight = BodyComposition.tenths(c.weightKg);
        int fat = BodyComposition.tenths(c.fatPercent);
        int muscle = BodyComposition.tenths(c.musclePercent);
        int water = BodyComposition.tenths(c.waterPercent);
        return send(MEASUREMENT, new byte[]{
                (byte) 0xCF, 0x00, (byte) ((male ? 0x80 : 0x00) | age), (byte) NO_HEIGHT,
                (byte) (weight >> 8), (byte) weight,
                (byte) (fat >> 8), (byte) fat,
                (byte) BodyComposition.tenths(c.boneKg),
                (byte) (muscle >> 8), (byte) muscle,
                (byte) BodyComposition.tenths(c.visceralFat),
                (byte) (water >> 8), (byte) water,
                (byte) (c.bmr >> 8), (byte) c.bmr});
    }
}
