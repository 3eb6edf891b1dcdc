/*
 * Checks how the app handles missing Bluetooth and location permissions, taking back the grants
 * the base class makes. The main screen asks only for the two Bluetooth permissions; while they
 * are missing, the device screen's start button opens the system's page for this app. Once they
 * are granted, the measurement screen asks for fine location, and a refusal finishes it.
 */
package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.weighingScale.WeighingScaleMeasurementActivity;

public class BluetoothPermissionTest extends MeasurementTestCase {

    @Test
    public void missingPermissionsAreAskedForAndADeniedLocationClosesTheMeasurement() {
        Application app = RuntimeEnvironment.getApplication();
        // The base class's setup grants all three, so they are denied again before the main screen
        // is built.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity main = openMain();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Location is left out of the main screen's request; the measurement screen asks for it
        // later.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                asked.requestedPermissions);

        // Still without them, the device screen's start button opens the app's settings page.
        click(openDeviceScreen(R.id.navigatorWeighingScaleView), R.id.startMeasureButton);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is addressed by a package: URI naming this app.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // Granted there, but not the location: the measurement screen asks for it, and a refusal
        // closes it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The same button on the same main screen, now with Bluetooth granted, opens the
        // measurement screen instead of settings.
        click(main, R.id.startMeasureButton);
        WeighingScaleMeasurementActivity screen = follow(main, WeighingScaleMeasurementActivity.class);
        asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertFalse(screen.isFinishing());
        // The shadow only records the request, so the refusal is delivered by hand.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }
}
