/*
 * Covers manual measurement entry, with a signed-in user and default profile set up before each
 * test. A weight entered from the scale screen is checked in the server's JSON, in the latest
 * local reading and in the screen's result. Another test draws the number picker with native
 * graphics and checks that two wheels show dark text pixels. A last test switches device through
 * DeviceSelectionActivity; the tape and toothbrush have no value rows, so creating shows a toast
 * and nothing reaches the server.
 */
package hk.com.cynerex.android.projects.andesfit.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement.DeviceSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement.ManualMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import server.Store;

public class ManualEntryTest extends AppTestCase {

    private UserProfile profile;

    @Before
    public void signInWithAProfile() {
        Store.User user = registerUser("ann@example.com", "secret");
        signIn(user);
        profile = addDefaultProfile(user, "Ann", "Lee");
    }

    @Test
    public void aWeightEnteredFromTheScaleScreenIsSaved() {
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.toggleSlidingMenuButton);
        click(main, R.id.navigatorWeighingScaleView);
        click(main, R.id.addonImageButton);
        // The add button on the scale screen starts the manual entry screen.
        ManualMeasurementActivity manual = follow(main, ManualMeasurementActivity.class);
        ListView rows = manual.findViewById(R.id.measureValueListView);
        // The scale entry screen lists five value rows.
        assertEquals(5, rows.getAdapter().getCount());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        settle();
        // The picked digits include a leading zero, giving 72.3 kg.
        pickNumber("072.3");
        assertTrue(screenText(manual).contains("72.3 kg"));
        click(manual, R.id.createMeasureButton);

        JsonObject saved = server.store.measures.values().iterator().next();
        assertEquals("SCALE", saved.get("type").getAsString());
        JsonObject weight = saved.getAsJsonArray("valueSets").get(0).getAsJsonObject();
        assertEquals("WEIGHT", weight.get("subtype").getAsString());
        // The value is stored as a string with five decimals, so the JSON is compared as text.
        assertEquals("{\"unit\":\"KG\",\"value\":\"72.30000\"}", weight.getAsJsonArray("values").get(0).toString());
        assertEquals(saved.get("measureId").getAsInt(),
                MeasureDao.getInstance().getLatestMeasure(profile.getId(), MeasurementType.SCALE.ordinal()).getRemoteId());
        // Confirming the alert shown after saving finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        // The result's extra key is the app package name followed by the constant's value.
        assertEquals(MeasurementType.SCALE, shadowOf(manual).getResultIntent().getSerializableExtra(
                MainApplication.getAppPackageName() + ManualMeasurementActivity.RETURNED_EXTRA_CREATED_DEVICE_TYPE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePickerDrawsTheDigitsAndUnitsOfItsWheels() {
        // The screen is started directly with a scale request, without going through the menu.
        Intent request = new Intent().putExtras(ManualMeasurementActivity.makeRequest(MeasurementType.SCALE, true));
        ManualMeasurementActivity manual = start(ManualMeasurementActivity.class, request);
        ListView rows = manual.findViewById(R.id.measureValueListView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        settle();

        // The picker is the latest dialog; its whole decor view is drawn into a bitmap of the same
        // size.
        View decor = latestDialog().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        for (int id : new int[] {R.id.digit0WheelView, R.id.metricUnitWheelView}) {
            // the wheel's light background shows the text's dark pixels
            View wheel = decor.findViewById(id);
            int[] at = new int[2];
            // The wheel's location in the window matches the decor view's coordinates, and so the
            // bitmap's.
            wheel.getLocationInWindow(at);
            int dark = 0;
            for (int x = at[0]; x < at[0] + wheel.getWidth(); x++) {
                for (int y = at[1]; y < at[1] + wheel.getHeight(); y++) {
                    // A pixel with luminance below 0.25 counts as dark.
                    dark += Color.luminance(screen.getPixel(x, y)) < 0.25f ? 1 : 0;
                }
            }
            // The wheel's resource name is the failure message, to show which wheel drew nothing.
            assertTrue(manual.getResources().getResourceEntryName(id), dark > 0);
        }
    }

    @Test
    public void anotherDeviceCanBeChosenAndTapeAndToothbrushHaveNoRows() {
        // The screen starts on the thermometer and then switches device.
        Intent request = new Intent().putExtras(ManualMeasurementActivity.makeRequest(MeasurementType.TEMPERATURE, true));
        ManualMeasurementActivity manual = start(ManualMeasurementActivity.class, request);
        ListView rows = manual.findViewById(R.id.measureValueListView);

        choose(manual, R.id.deviceBloodPressureMeterRow);
        assertTrue(screenText(manual).contains(manual.getString(R.string.blood_pressure_meter_module_title)));
        assertTrue(rows.getAdapter().getCount() > 0);

        for (int device : new int[] {R.id.deviceMeasuringTapeRow, R.id.deviceToothbrushRow}) {
            choose(manual, device);
            assertEquals(0, rows.getAdapter().getCount());
            click(manual, R.id.createMeasureButton);
            // With no value rows, creating shows this toast instead of sending a measure.
            assertEquals("Unable to create Measure Model to API", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(server.store.measures.isEmpty());
    }

    /** Picks the device on the device selection screen and hands its result back. */
    private void choose(ManualMeasurementActivity manual, int deviceRow) {
        click(manual, R.id.selectDeviceView);
        // The started intent is peeked without being removed, so follow can still open it, and it
        // is kept because receiveResult needs that same intent.
        Intent opened = shadowOf(manual).peekNextStartedActivityForResult().intent;
        DeviceSelectionActivity selection = follow(manual, DeviceSelectionActivity.class);
        click(selection, deviceRow);
        assertTrue(selection.isFinishing());
        // Delivers the selection screen's result code and intent to manual, as happens when the
        // selection screen finishes.
        shadowOf(manual).receiveResult(opened, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        settle();
    }
}
