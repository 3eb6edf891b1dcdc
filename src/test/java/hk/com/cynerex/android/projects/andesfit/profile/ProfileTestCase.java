package hk.com.cynerex.android.projects.andesfit.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.GregorianCalendar;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.EntranceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import kankan.wheel.widget.WheelView;
import server.ApiServer;
import server.Store;

/**
 * Base of the profile job tests: the dialogs the profile screens pick values with (number wheels,
 * option wheels, date picker, alerts) driven as a user would, and activity results handed back.
 */
abstract class ProfileTestCase extends AppTestCase {

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Turns the wheels of the NumberPickerDialog just opened to the value and presses OK; the
     * range's maximum tells how many integral wheels show.
     */
    void pickNumber(float max, int decimals, float value) {
        // Turns the digit wheels to the value's characters, zero-padded to the width the maximum
        // implies. Only two decimal wheels and three integral wheels exist, so decimals must be at
        // most 2 and max below 1000.
        Dialog dialog = latestDialog();
        // The integral digits of the maximum: 299.99 gives 3, and 60 gives 2.
        int digits = String.valueOf((int) Math.floor(max)).length();
        // Width is the digits plus the point and the decimals, if any. Max 299.99, 2 decimals and
        // value 12 give "%06.2f", which is "012.00".
        String text = String.format(Locale.US, "%0" + (digits + (decimals > 0 ? decimals + 1 : 0)) + "." + decimals + "f", value);
        int[] decimalIds = { R.id.decimalPoint0WheelView, R.id.decimalPoint1WheelView };
        for (int i = decimals - 1; i >= 0; i--) {
            // Decimal wheel i takes the character i after the point: for "012.00", characters 4
            // and 5.
            turnTo(dialog.findViewById(decimalIds[i]), text.charAt(digits + 1 + i));
        }
        int[] digitIds = { R.id.digit0WheelView, R.id.digit1WheelView, R.id.digit2WheelView };
        for (int i = 0; i < digits; i++) {
            // Digit wheel 0 is the units wheel: for "012.00", digit0 takes '2', digit1 '1' and
            // digit2 '0'.
            turnTo(dialog.findViewById(digitIds[i]), text.charAt(digits - 1 - i));
        }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Switches the two-unit wheel of the NumberPickerDialog just opened to the other unit. */
    static void switchUnit() {
        WheelView unitWheel = latestDialog().findViewById(R.id.metricUnitWheelView);
        // 1 - current flips between items 0 and 1, so the wheel must have exactly two units.
        unitWheel.setCurrentItem(1 - unitWheel.getCurrentItem());
    }

    /** Picks the option at the index in the OptionWheelDialog just opened. */
    void pickOption(int index) {
        ((WheelView) latestDialog().findViewById(R.id.optionWheelView)).setCurrentItem(index);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the item at the position of the OptionPickerDialog just opened. */
    void pickItem(int position) {
        ListView items = latestDialog().findViewById(R.id.optionListView);
        // A fresh row view, built with no convertView, stands in for the tapped one. The position
        // doubles as the item id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        settle();
    }

    void pickDate(int year, int month, int day) {
        ((DatePickerDialog) latestDialog()).updateDate(year, month, day);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    void returnResult(Activity child, Activity parent) {
        // Only a finished child has a final result code and intent to hand back.
        assertTrue(child.isFinishing());
        // The child's own intent is the request the parent started it with, so the parent matches
        // it to its pending request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }


    /** A complete profile of the user on the server, as an earlier session left it. */
    JsonObject addServerProfile(Store.User user, String firstName, String lastName) {
        JsonObject profile = new JsonObject();
        int id = server.store.nextId();
        profile.addProperty("id", id);
        profile.addProperty("userId", user.id);
        profile.addProperty("firstName", firstName);
        profile.addProperty("lastName", lastName);
        // 1 March 1985, since GregorianCalendar months count from 0. The date is encoded with the
        // server's Gson, the way the server sends dates.
        profile.add("dob", ApiServer.gson().toJsonTree(new GregorianCalendar(1985, 2, 1).getTime()));
        profile.addProperty("gender", 1);
        profile.addProperty("height", 175.0);
        profile.addProperty("weight", 70.0);
        server.store.profiles.put(id, profile);
        // The user's first profile becomes the default; later ones leave it alone.
        if (user.defaultProfileId == 0) {
            user.defaultProfileId = id;
        }
        return profile;
    }

    /** The app started by the signed-in user without a network, who goes on offline. */
    MainActivity enterAppOffline() {
        // Set before the start, so the entrance screen finds no network. Its offline dialog is
        // then accepted.
        setOnline(false);
        EntranceActivity entrance = start(EntranceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EntranceActivity.class));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        return follow(entrance, MainActivity.class);
    }

    /** The app started by the signed-in user: the entrance screen, then the main screen it opens. */
    MainActivity enterApp() {
        EntranceActivity entrance = start(EntranceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EntranceActivity.class));
        return follow(entrance, MainActivity.class);
    }

    /** The next started service of the type, passing over the other services started. */
    static Intent startedService(Class<? extends Service> type) {
        Intent intent;
        // Each service looked at is consumed, including those passed over, so a later call only
        // sees services started after it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Runs the next started IntentService of the type. */
    void runService(Class<? extends IntentService> type) {
        // The service's intent is handled on the test thread; it has finished when this returns.
        Robolectric.buildIntentService(type, startedService(type)).create().handleIntent();
        settle();
    }

    /** Asserts that the intent has the extras of the expected one. */
    static void assertExtras(Intent expected, Intent actual) {
        // Only the expected keys are compared; extra extras on the actual intent pass.
        for (String key : expected.getExtras().keySet()) {
            assertEquals(key, expected.getExtras().get(key), actual.getExtras().get(key));
        }
    }

    void tap(View view) {
        view.performClick();
        settle();
    }

    /** Answers the wizard's basic steps and skips the optional questions: the submit step shows. */
    void answerBasics(Activity wizard, String firstName) {
        click(wizard, R.id.startButton);
        type(wizard, R.id.firstNameEditText, firstName);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.femaleButton);
        click(wizard, R.id.birthdayPickerButton);
        // 9 September 2010, with the month counting from 0.
        pickDate(2010, 8, 9);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.bodyHeightPickerButton);
        pickNumber(299.99f, 2, 140f);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.bodyWeightPickerButton);
        // Max 999.9 with 1 decimal gives "035.0". The waist's max of 60 gives two integral wheels,
        // so 24 becomes "24.0".
        pickNumber(999.9f, 1, 35f);
        click(wizard, R.id.waistSizePickerButton);
        pickNumber(60f, 1, 24f);
        click(wizard, R.id.nextButton);
        // The negative button skips the optional questions.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Swipes the list's row at the position to the left, which opens it on its back view. */
    void swipeOpen(ListView list, int position) {
        // Children are indexed from the first visible row, not from the adapter's start.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Down at 90% of the width, then 8 moves of 10% each, 10 ms apart, and up at 10%.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, row.getWidth() * 0.9f, y, 0));
        for (int step = 1; step <= 8; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
                    row.getWidth() * (0.9f - step * 0.1f), y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, row.getWidth() * 0.1f, y, 0));
        settle();
        // A front view moved left means the row opened.
        assertTrue(row.findViewById(R.id.swipelist_frontview).getTranslationX() < 0);
    }

    /** The row of the list that shows the text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without a name view are passed over, and the whole text must match: "Ed" does
            // not find "Ed Ng".
            if (row.findViewById(R.id.nameTextView) != null
                    && text.equals(((TextView) row.findViewById(R.id.nameTextView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The next activity that the activity started for a result with the action. */
    static Intent startedForResult(Activity activity, String action) {
        // Each started activity looked at is consumed, including those with other actions.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }
}
