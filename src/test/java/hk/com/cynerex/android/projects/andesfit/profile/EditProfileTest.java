/*
 * Checks that EditUserProfileActivity saves a profile, whether it is opened from the home screen's
 * avatar or from the profile list. A save updates the server's record and the local database, and
 * then shows a confirmation dialog. The tests also cover a save whose result arrives after the
 * editor has been recreated, an edit made offline that is uploaded later by
 * UserProfileLoaderService, and a height checked in the unit it was picked in. Each test starts
 * signed in as a user whose profile is "Jo Ko".
 */
package hk.com.cynerex.android.projects.andesfit.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.EditUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.service.UserProfileLoaderService;
import server.Store;

public class EditProfileTest extends ProfileTestCase {

    /**
     * The server's record of the profile; the tests read it after a save to see what was uploaded.
     */
    private JsonObject profile;

    @Before
    public void signInWithAProfile() {
        Store.User user = registerUser("jo@example.com", "secret1");
        profile = addServerProfile(user, "Jo", "Ko");
        signIn(user);
    }

    /**
     * Joins the texts of every TextView inside the row, depth first, each one followed by '|'; the
     * tests only search this string with contains.
     */
    private static String rowValue(EditUserProfileActivity edit, int rowId) {
        ViewGroup row = edit.findViewById(rowId);
        return screenTextOf(row);
    }

    private static String screenTextOf(ViewGroup group) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                texts.append(((TextView) group.getChildAt(i)).getText()).append('|');
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                texts.append(screenTextOf((ViewGroup) group.getChildAt(i)));
            }
        }
        return texts.toString();
    }

    @Test
    public void theAvatarOnTheHomeScreenOpensTheEditorWhichSavesOnline() {
        MainActivity main = enterApp();
        click(main, R.id.editAvatorLayout);
        EditUserProfileActivity edit = follow(main, EditUserProfileActivity.class);

        type(edit, R.id.firstNameEditText, "Joan");
        type(edit, R.id.lastNameEditText, "Kay");
        // The gender toggle's second child is stored as gender 2.
        tap(((ViewGroup) edit.findViewById(R.id.genderToggleButton)).getChildAt(1));
        click(edit, R.id.birthdaySettingRow);
        pickDate(1979, 1, 2);
        click(edit, R.id.heightSettingRow);
        pickNumber(299.99f, 2, 168.25f);
        click(edit, R.id.ethnicitySettingRow);
        // Option index 1 is stored as 2, for both ethnicity and smoking, as the assertions below
        // show.
        pickOption(1);
        click(edit, R.id.smokeHabitSettingRow);
        pickOption(1);
        click(edit, R.id.saveButton);

        assertEquals("Joan", profile.get("firstName").getAsString());
        assertEquals("Kay", profile.get("lastName").getAsString());
        assertEquals(2, profile.get("gender").getAsInt());
        assertEquals(168.25, profile.get("height").getAsDouble(), 0.001);
        assertEquals(2, profile.get("ethnicity").getAsInt());
        assertEquals(2, profile.get("smoking").getAsInt());
        // A successful upload marks the local copy as synchronized.
        assertTrue(UserProfileDao.getInstance().getById(profile.get("id").getAsInt()).isSynchronized());
        assertEquals(string(R.string.profile_saved), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(edit, main);
        // Once the editor's result reaches the home screen, the screen shows the new full name.
        assertTrue(screenText(main), screenText(main).contains("Joan Kay"));
    }

    @Test
    public void aSaveThatEndsAfterTheEditorIsRecreatedIsKeptWithNoDialogOnTheClosedEditor() {
        MainActivity main = enterApp();
        click(main, R.id.editAvatorLayout);
        ActivityController<EditUserProfileActivity> edit = Robolectric.buildActivity(
                EditUserProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        type(edit.get(), R.id.firstNameEditText, "Joan");
        edit.get().findViewById(R.id.saveButton).performClick();
        edit.recreate();
        settle();

        // Both the server and the local database keep the new name, and the closed editor shows no
        // dialog.
        assertEquals("Joan", profile.get("firstName").getAsString());
        assertEquals("Joan", UserProfileDao.getInstance().getById(profile.get("id").getAsInt()).getFirstName());
        assertNull(dialogMessage());
    }

    @Test
    public void anEditMadeOfflineFromTheListIsUploadedOnTheNextOnlineStart() {
        // The app is entered online once before being entered offline, so the profile is already
        // in the local database.
        enterApp();
        MainActivity main = enterAppOffline();
        click(main, R.id.navigatorUserManagementView);
        ListView list = main.findViewById(R.id.userProfileListView);
        swipeOpen(list, 0);
        tap(row(list, "Jo Ko").findViewById(R.id.editButton));
        EditUserProfileActivity edit = follow(main, EditUserProfileActivity.class);
        type(edit, R.id.lastNameEditText, "Lim");
        click(edit, R.id.saveButton);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // While offline the server still has "Ko"; the edit is kept only locally.
        assertEquals("Ko", profile.get("lastName").getAsString());

        setOnline(true);
        enterApp();
        // After the next online start, running the loader service uploads the pending edit.
        runService(UserProfileLoaderService.class);
        assertEquals("Lim", profile.get("lastName").getAsString());
    }

    @Test
    public void aHeightIsCheckedInTheUnitItWasPickedIn() {
        MainActivity main = enterApp();
        click(main, R.id.editAvatorLayout);
        EditUserProfileActivity edit = follow(main, EditUserProfileActivity.class);

        click(edit, R.id.heightSettingRow);
        switchUnit();
        pickNumber(299.99f, 2, 12f); // 30.48 cm
        // The row shows the figure in the unit it was picked in, with two decimals.
        assertTrue(rowValue(edit, R.id.heightSettingRow), rowValue(edit, R.id.heightSettingRow).contains("12.00"));

        click(edit, R.id.heightSettingRow);
        switchUnit();
        pickNumber(299.99f, 2, 15f); // cm: too small
        // 15 cm is below the minimum of 20.00, so an error dialog is shown.
        assertTrue(String.valueOf(dialogMessage()), dialogMessage().startsWith("The height must be at least 20.00"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(edit, R.id.saveButton);
        // The refused pick leaves the earlier 12 in in place, stored as 12 × 2.54 = 30.48 cm.
        assertEquals(30.48, profile.get("height").getAsDouble(), 0.01);
    }
}
