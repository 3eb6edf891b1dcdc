/*
 * Takes users through the profile wizard and checks where the answers land: in the server store's
 * profile, in the local UserProfileDao and in AuthenticatedUser. The wizard is reached three ways.
 * It opens from the entrance screen after sign-up, from the entrance screen for a local profile
 * missing basic answers, and from the main screen after switching to such a profile. Each test
 * ends by returning the wizard's result to the screen that started it and following that screen
 * onward.
 */
package hk.com.cynerex.android.projects.andesfit.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.EntranceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.RegisterUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.service.UserProfileLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

public class CreateProfileTest extends ProfileTestCase {

    /**
     * The entrance screen that started the wizard, kept so a test can hand the wizard's result
     * back to it.
     */
    private EntranceActivity entrance;

    /**
     * Registers and signs in a user, then opens the entrance screen with the request used after
     * sign-up, which leads on to the wizard.
     */
    private RegisterUserProfileActivity openWizardAfterSignUp() {
        Store.User user = registerUser("new@example.com", "secret1");
        signIn(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntranceActivity.class)
                .putExtras(EntranceActivity.makeRequestForNewlySignUpUser());
        entrance = start(EntranceActivity.class, intent);
        return follow(entrance, RegisterUserProfileActivity.class);
    }

    @Test
    public void newUserCreatesFirstProfileThroughTheWizard() {
        RegisterUserProfileActivity wizard = openWizardAfterSignUp();

        // Each step is left with Next. The picker buttons open dialogs, which the pick helpers
        // then answer.
        click(wizard, R.id.startButton);
        // The surrounding spaces are trimmed, so the server receives "Ann".
        type(wizard, R.id.firstNameEditText, " Ann ");
        type(wizard, R.id.lastNameEditText, "Lee");
        click(wizard, R.id.nextButton);
        click(wizard, R.id.femaleButton);
        click(wizard, R.id.birthdayPickerButton);
        pickDate(1980, 4, 6);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.bodyHeightPickerButton);
        pickNumber(299.99f, 2, 165.5f);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.bodyWeightPickerButton);
        pickNumber(999.9f, 1, 58.5f);
        click(wizard, R.id.waistSizePickerButton);
        // The waist is picked as 28 and saved as 71.12. That is 28 × 2.54, so the picker works in
        // inches while the record holds centimetres.
        pickNumber(60f, 1, 28f);
        click(wizard, R.id.nextButton);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE); // "No" to the skip prompt: answer the questions
        click(wizard, R.id.ethnicityPickerButton);
        // Options are stored as their position plus one: option 2 becomes ethnicity 3, and option
        // 1 becomes smoking 2.
        pickOption(2);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.smokingHabitPickerButton);
        pickOption(1);
        // Four more steps pass on their defaults, which reaches the submit step.
        for (int step = 7; step <= 10; step++) {
            click(wizard, R.id.nextButton);
        }
        click(wizard, R.id.submitButton);

        // A new user has just one profile, so the first stored profile is the one made here.
        JsonObject saved = server.store.profiles.values().iterator().next();
        int id = saved.get("id").getAsInt();
        assertEquals("Ann", saved.get("firstName").getAsString());
        assertEquals(2, saved.get("gender").getAsInt());
        assertEquals(165.5, saved.get("height").getAsDouble(), 0.001);
        assertEquals(58.5, saved.get("weight").getAsDouble(), 0.001);
        assertEquals(71.12, saved.get("waistSize").getAsDouble(), 0.01);
        assertEquals(3, saved.get("ethnicity").getAsInt());
        assertEquals(2, saved.get("smoking").getAsInt());
        // The illness question was never answered, and it is stored as 1.
        assertEquals(1, saved.get("majorIllnessTreatment").getAsInt());
        UserProfile local = UserProfileDao.getInstance().getById(id);
        assertEquals("Lee", local.getLastName());
        // The profile was saved online, so the local copy is already marked synchronized and the
        // new profile has become the default.
        assertTrue(local.isSynchronized());
        assertEquals(id, AuthenticatedUser.getInstance().getDefaultProfileId());

        // Once it has the result, the entrance screen moves on to the main screen, which shows the
        // full name.
        returnResult(wizard, entrance);
        MainActivity main = follow(entrance, MainActivity.class);
        assertTrue(screenText(main), screenText(main).contains("Ann Lee"));
    }

    @Test
    public void missingBasicAnswersStopTheirStepAndTheQuestionsCanBeSkipped() {
        RegisterUserProfileActivity wizard = openWizardAfterSignUp();
        click(wizard, R.id.startButton);
        // Leaving the name step empty shows an error, and the wizard stays on that step.
        click(wizard, R.id.nextButton);
        assertEquals(string(R.string.profile_error_missing_first_name), dialogMessage());
        type(wizard, R.id.firstNameEditText, "Bo");
        // This Next moves on to the gender and birthday step. The Next after it finds no gender.
        click(wizard, R.id.nextButton);
        click(wizard, R.id.nextButton);
        assertEquals(string(R.string.profile_error_missing_gender), dialogMessage());
        click(wizard, R.id.maleButton);
        // Gender and birthday share one step, so once a gender is chosen the birthday is the next
        // field found missing.
        click(wizard, R.id.nextButton);
        assertEquals(string(R.string.profile_error_missing_birthday), dialogMessage());
        click(wizard, R.id.birthdayPickerButton);
        pickDate(1990, 0, 1);
        click(wizard, R.id.nextButton);
        // The height step and the weight step work the same way: one Next arrives at the step and
        // the next one is refused.
        click(wizard, R.id.nextButton);
        assertEquals(string(R.string.profile_error_missing_height), dialogMessage());
        click(wizard, R.id.bodyHeightPickerButton);
        pickNumber(299.99f, 2, 180f);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.nextButton);
        assertEquals(string(R.string.profile_error_missing_weight), dialogMessage());
        click(wizard, R.id.bodyWeightPickerButton);
        pickNumber(999.9f, 1, 80f);
        click(wizard, R.id.waistSizePickerButton);
        pickNumber(60f, 1, 34f);

        // the skip prompt shows each time the weight step is left
        click(wizard, R.id.nextButton);
        assertEquals(string(R.string.profile_skip_alert), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE); // no
        click(wizard, R.id.prevButton);
        click(wizard, R.id.nextButton);
        assertEquals(string(R.string.profile_skip_alert), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // yes: straight to the submit step
        assertTrue(wizard.findViewById(R.id.submitButton).isShown());

        // the action bar's skip does the same from an optional question
        click(wizard, R.id.prevButton);
        click(wizard, R.id.prevButton);
        click(wizard, R.id.addonTextButton);
        click(wizard, R.id.submitButton);
        JsonObject saved = server.store.profiles.values().iterator().next();
        // Only the basic answers and the defaults reach the server: the 80 kg weight, and 1 for
        // the skipped question.
        assertEquals(80.0, saved.get("weight").getAsDouble(), 0.001);
        assertEquals(1, saved.get("majorIllnessTreatment").getAsInt());
        returnResult(wizard, entrance);
        follow(entrance, MainActivity.class);
    }

    @Test
    public void aProfileCompletedOfflineIsUploadedOnTheNextOnlineStart() {
        Store.User user = registerUser("dee@example.com", "secret1");
        // The server's copy starts with gender 0. It keeps that value through the offline wizard
        // and becomes 2 only after the next online start.
        JsonObject profile = addServerProfile(user, "Dee", null);
        profile.addProperty("gender", 0);
        // the last session pulled the profile, then went offline
        UserProfile local = new UserProfile(user.id);
        local.setId(profile.get("id").getAsInt());
        local.setFirstName("Dee");
        local.setHeightInCm(175);
        local.setWeightInKg(70);
        local.setSynchronized(true);
        UserProfileDao.getInstance().save(local);
        signIn(user);
        AuthenticatedUser.getInstance().setDefaultProfileId(local.getId());
        // Both the stored offline flag and the network are switched off, so the submit cannot
        // reach the server.
        AuthenticatedUser.getInstance().setOfflineMode(true);
        setOnline(false);

        entrance = start(EntranceActivity.class, new Intent(RuntimeEnvironment.getApplication(), EntranceActivity.class));
        RegisterUserProfileActivity wizard = follow(entrance, RegisterUserProfileActivity.class);
        click(wizard, R.id.startButton);
        // The name, height and weight steps pass on the local values. Only the gender, birthday
        // and waist are entered.
        click(wizard, R.id.nextButton);
        click(wizard, R.id.femaleButton);
        click(wizard, R.id.birthdayPickerButton);
        pickDate(1970, 6, 7);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.waistSizePickerButton);
        pickNumber(60f, 1, 30f);
        click(wizard, R.id.nextButton);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        click(wizard, R.id.submitButton);
        // After the offline submit, the server's copy is still unchanged.
        assertEquals(0, profile.get("gender").getAsInt());
        returnResult(wizard, entrance);
        // Offline, the entrance screen asks before going on. The positive button carries on to the
        // main screen.
        assertEquals(string(R.string.offlinemode_dialog_confirm_signin_offline_mode_without_internet_conn), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        follow(entrance, MainActivity.class);

        setOnline(true);
        // The next online start and a run of the profile loader upload the offline answers: gender
        // 2, and the 30-inch waist as 30 × 2.54 = 76.2 cm.
        enterApp();
        runService(UserProfileLoaderService.class);
        assertEquals(2, profile.get("gender").getAsInt());
        assertEquals(76.2, profile.get("waistSize").getAsDouble(), 0.01);
    }

    @Test
    public void homeHasASwitchedToProfileCompletedWhenItLacksBasicInfo() {
        Store.User user = registerUser("gil@example.com", "secret1");
        addServerProfile(user, "Gil", null);
        JsonObject other = addServerProfile(user, "Hana", null);
        other.remove("dob"); // made elsewhere without a birthday
        signIn(user);
        MainActivity main = enterApp();
        click(main, R.id.navigatorUserManagementView);
        tap(row(main.findViewById(R.id.userProfileListView), "Hana").findViewById(R.id.swipelist_frontview));
        // This first positive press confirms the switch.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE); // the switch succeeded: back to the home screen

        // Switching to a profile without a birthday opens the wizard from the main screen.
        RegisterUserProfileActivity wizard = follow(main, RegisterUserProfileActivity.class);
        click(wizard, R.id.startButton);
        // Only the birthday and waist are entered. The other steps pass on what the server profile
        // already held.
        click(wizard, R.id.nextButton);
        click(wizard, R.id.birthdayPickerButton);
        pickDate(1995, 2, 3);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.waistSizePickerButton);
        pickNumber(60f, 1, 30f);
        click(wizard, R.id.nextButton);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        click(wizard, R.id.submitButton);

        // Online, the submit uploads the birthday straight away.
        assertTrue(other.has("dob"));
        returnResult(wizard, main);
        // After the result, the main screen shows Hana as the current profile.
        assertTrue(screenText(main), screenText(main).contains("Hana"));
    }
}
