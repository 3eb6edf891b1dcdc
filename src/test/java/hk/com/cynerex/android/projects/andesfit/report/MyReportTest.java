/*
 * Robolectric tests for the My Report screen, which turns the stored readings into a PDF. Setup
 * signs a user in and sets a pound weight preference. It stores two weights and a body
 * temperature, starts MainActivity, denies the first permission prompt and opens the report from
 * the sliding menu. One test picks a start date and the scale device, grants storage, then reads
 * the previewed PDF's text with PDFBox and checks the mail intent. The others cover recreating the
 * screen while a report is being prepared and the error shown when no device is chosen. Permission
 * prompts are answered by returning a result to the request intent with its names and per-name
 * grant codes.
 */
package hk.com.cynerex.android.projects.andesfit.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.HousekeepingUtils;
import server.Store;

public class MyReportTest extends AppTestCase {

    /**
     * Milliseconds in one day, used to date readings relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Extra keys of the permission request intent: the prompt carries the requested names, and the
     * answer sends back the names with a grant code for each.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openReport() {
        Store.User user = registerUser("ann@example.com", "secret");
        signIn(user);
        UserProfile profile = addDefaultProfile(user, "Ann", "Lee");
        UserProfilePreference preference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        preference.setPreferredWeightUnitId(MeasurementUnit.POUND.ordinal());
        UserProfilePreferenceDao.getInstance().save(preference);
        // Only the reading from two days ago falls inside the seven-day range chosen in the
        // preview test; the one from twenty days ago falls outside it.
        addWeight(profile, new Date(System.currentTimeMillis() - 2 * DAY), 70.5f);
        addWeight(profile, new Date(System.currentTimeMillis() - 20 * DAY), 80f);
        // A temperature reading from today, which must stay out of a report that covers only the
        // weighing scale.
        addReading(profile, MeasurementType.TEMPERATURE, new Date(), MeasurementType.TEMPERATURE_BODY,
                MeasurementUnit.DEGREE_CELSIUS, 36.6f);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settle();
        // The prompt shown at startup is answered with every permission denied.
        answerPermissionPrompt(null);
        click(main, R.id.toggleSlidingMenuButton);
        click(main, R.id.navigatorMyReportView);
    }

    @Test
    public void previewShowsAndSendMailsAPdfOfTheChosenReadings() throws Exception {
        click(main, R.id.reportStartDateButton);
        Calendar start = Calendar.getInstance();
        // Seven days back keeps the 2-day-old weight and drops the 20-day-old one.
        start.add(Calendar.DAY_OF_MONTH, -7);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        click(main, R.id.reportWeighingScaleButton);

        // The storage permission is asked for first; the report is prepared once it is granted.
        click(main, R.id.previewReportButton);
        // Until storage is granted, no viewer may be started.
        assertNull(nextStarted(Intent.ACTION_VIEW));
        answerPermissionPrompt(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // the viewer is given the PDF through the app's content address, allowed to read it
        Intent viewer = nextStarted(Intent.ACTION_VIEW);
        assertEquals("application/pdf", viewer.getType());
        assertEquals(ContentResolver.SCHEME_CONTENT, viewer.getData().getScheme());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The PDF must exist in the report directory under the content address's last path
        // segment.
        assertTrue(new File(HousekeepingUtils.getDirectoryPathForReport(), viewer.getData().getLastPathSegment()).exists());
        String text;
        try (InputStream in = main.getContentResolver().openInputStream(viewer.getData());
             PDDocument document = Loader.loadPDF(in.readAllBytes())) {
            text = new PDFTextStripper().getText(document);
        }
        // 70.5 kg × 2.20462 ≈ 155.43, shown as 155.4 pounds; the extracted text has two spaces
        // between SCALE and WEIGHT.
        assertTrue(text, text.contains("Ann Lee") && text.contains("SCALE  WEIGHT 155.4 POUND"));
        // 176.4 is the excluded 80 kg reading in pounds (80 × 2.20462 ≈ 176.37), and TEMPERATURE
        // would mean the unchosen device leaked in.
        assertFalse(text, text.contains("176.4") || text.contains("TEMPERATURE"));

        click(main, R.id.sendReportButton);
        // The send intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent mail = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first recipient is the signed-in user's email.
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, attached.getScheme());
        assertTrue(attached.getLastPathSegment().endsWith(".pdf"));
    }

    @Test
    public void aReportPreparedWhileTheScreenIsRecreatedOpensOnTheNextTap() {
        click(main, R.id.reportWeighingScaleButton);
        // Storage is granted beforehand, so the preview tap goes straight to preparing the report
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tap is followed at once by recreation, so preparation runs while the old activity
        // goes away.
        main.findViewById(R.id.previewReportButton).performClick();
        controller.recreate();
        settle();
        // The controller now holds a new activity; main is reassigned because every helper reads
        // from it.
        main = controller.get();
        assertNull(nextStarted(Intent.ACTION_VIEW));

        click(main, R.id.toggleSlidingMenuButton);
        click(main, R.id.navigatorMyReportView);
        click(main, R.id.reportWeighingScaleButton);
        click(main, R.id.previewReportButton);
        assertEquals("application/pdf", nextStarted(Intent.ACTION_VIEW).getType());
    }

    @Test
    public void aReportNeedsAtLeastOneDevice() {
        // No device was chosen, so an alert explains the error and no permission prompt or other
        // activity is started for result.
        click(main, R.id.previewReportButton);
        assertEquals(main.getString(R.string.report_error_missing_measure_type),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Answers the open permission prompt as a user would: grants the permission given, denies others. */
    private void answerPermissionPrompt(String granted) {
        // The prompt is the next activity started for result; it throws NullPointerException if
        // none is pending.
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        String[] names = prompt.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Only the name equal to granted gets PERMISSION_GRANTED; with null, equals is false
            // for every name, so all are denied.
            results[i] = names[i].equals(granted) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted != null) {
            // The application is granted the permission too, so later permission checks by the app
            // agree with this answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        }
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        settle();
    }

    /** The next activity started with the action, passing over the others. */
    private Intent nextStarted(String action) {
        Intent intent;
        // The empty loop body drains started activities until one has the action, and any it skips
        // are consumed; null is returned if none match.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null && !action.equals(intent.getAction())) {
        }
        return intent;
    }
}
