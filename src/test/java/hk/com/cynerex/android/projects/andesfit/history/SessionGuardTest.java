/*
 * Checks how the app reacts to an expired session token. An expiry in the past makes the app
 * request TraditionalSignInActivity for a result, and the test answers that request itself.
 * Cancelling during start-up finishes main, signs the user out and starts the sign-in selection.
 * Signing in again during a delete keeps the detail screen open and the default profile unchanged.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryDetailActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TraditionalSignInActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

public class SessionGuardTest extends HistoryTestCase {

    /** The sign-in screen the activity asked for, answered with the given result. */
    private static void answerSignIn(Activity activity, int resultCode) {
        // Fails unless the next started activity is the traditional sign-in screen, then delivers
        // resultCode to the activity as if that screen had finished.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(TraditionalSignInActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(activity).receiveResult(signIn, resultCode, null);
    }

    @Test
    public void tokenExpiredDuringSyncAsksToSignInAgainAndCancellingSignsOut() {
        serverReading("SCALE", daysAgo(0, 8), "WEIGHT:KG=68.5,POUND=151.02,STONE=10.79");
        // An expiry one second in the past is set before start, so the token is already expired
        // when openMain runs the sync.
        user.tokenExpiry = new Date(System.currentTimeMillis() - 1000);
        MainActivity main = openMain();

        answerSignIn(main, Activity.RESULT_CANCELED);
        // Cancelling sign-in finishes main and signs the user out.
        assertTrue(main.isFinishing());
        assertFalse(AuthenticatedUser.getInstance().isAuthenticated());
        // The sign-in selection is started from the application context, so it is read from the
        // application's shadow rather than from main's.
        assertEquals(SigninSelectionActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenExpiredOnDeleteAsksToSignInAgainAndKeepsTheProfileOnceSignedIn() {
        serverReading("SCALE", daysAgo(0, 8), "WEIGHT:KG=68.5,POUND=151.02,STONE=10.79");
        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorMyHistoryView);
        ((ListView) main.findViewById(R.id.measureListView)).getChildAt(0)
                .findViewById(R.id.swipelist_frontview).performClick();
        HistoryDetailActivity detail = openOver(main, HistoryDetailActivity.class);

        // The token is expired only after the detail screen is open, so the sign-in request comes
        // from the delete.
        user.tokenExpiry = new Date(System.currentTimeMillis() - 1000);
        detail.findViewById(R.id.deleteHistoryButton).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        answerSignIn(detail, Activity.RESULT_OK);
        assertFalse(detail.isFinishing());
        assertEquals(profileId, AuthenticatedUser.getInstance().getDefaultProfileId());
        // The reading is still on the server: answering the sign-in does not delete it within this
        // test.
        assertEquals(1, server.store.measures.size());
    }
}
