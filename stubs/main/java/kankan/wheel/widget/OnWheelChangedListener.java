// Replacement for the unserved android-wheel library: only the members this app calls.
package kankan.wheel.widget;

/**
 * Hears every change of a wheel's current item, whether made by code or by touch.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
