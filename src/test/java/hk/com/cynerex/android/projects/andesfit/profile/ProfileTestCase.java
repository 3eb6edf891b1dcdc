package hk.com.cynerex.android.projects.andesfit.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.R;
import kankan.wheel.widget.WheelView;

/**
 * Base of the profile job tests: the dialogs the profile screens pick values with (number wheels,
 * option wheels, date picker, alerts) driven as a user would, and activity results handed back.
 */
abstract class ProfileTestCase extends AppTestCase {

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog while it shows, else null. */
    static String message() {
        AlertDialog dialog = (AlertDialog) latestDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Presses a button of the latest dialog. */
    void press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        settle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Turns the wheels of the NumberPickerDialog just opened to the value and presses OK. Each
     * digit wheel lists 9 down to 0, the most significant one from the range's first digit.
     */
    void pickNumber(float max, int decimals, float value) {
        Dialog dialog = latestDialog();
        String integral = String.valueOf((int) Math.floor(max));
        int digits = integral.length();
        int topDigit = integral.charAt(0) - '0';
        String text = String.format(Locale.US, "%0" + (digits + (decimals > 0 ? decimals + 1 : 0)) + "." + decimals + "f", value);
        int[] decimalIds = { R.id.decimalPoint0WheelView, R.id.decimalPoint1WheelView };
        for (int i = decimals - 1; i >= 0; i--) {
            ((WheelView) dialog.findViewById(decimalIds[i])).setCurrentItem(9 - (text.charAt(digits + 1 + i) - '0'));
        }
        int[] digitIds = { R.id.digit0WheelView, R.id.digit1WheelView, R.id.digit2WheelView };
        for (int i = 0; i < digits; i++) {
            int digit = text.charAt(digits - 1 - i) - '0';
            ((WheelView) dialog.findViewById(digitIds[i])).setCurrentItem((i == digits - 1 ? topDigit : 9) - digit);
        }
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Switches the two-unit wheel of the NumberPickerDialog just opened to the other unit. */
    static void switchUnit() {
        WheelView unitWheel = latestDialog().findViewById(R.id.metricUnitWheelView);
        unitWheel.setCurrentItem(1 - unitWheel.getCurrentItem());
    }

    /** Picks the option at the index in the OptionWheelDialog just opened. */
    void pickOption(int index) {
        ((WheelView) latestDialog().findViewById(R.id.optionWheelView)).setCurrentItem(index);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    void pickDate(int year, int month, int day) {
        ((DatePickerDialog) latestDialog()).updateDate(year, month, day);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
    }
}
