/*
 * Checks that a profile pulled from the test server through UserProfileLoaderService is saved
 * locally and counted as synchronized.
 */
package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.service.UserProfileLoaderService;
import server.Store;

public class UserProfileLoaderServiceTest extends SignInTestCase {

    /** The profile screens pull a saved profile back through the service; it is not uploaded again. */
    @Test
    public void aPulledProfileIsStoredAsSynchronized() {
        Store.User user = registerUser("ann@example.com", "secret1");
        signIn(user);
        int profileId = addServerProfile(user, "Ann");

        // handleIntent runs the service's work on this thread, so the profile is saved before the
        // asserts below.
        Robolectric.buildIntentService(UserProfileLoaderService.class, UserProfileLoaderService
                .makeIntentToRetrieveOneUserProfile(MainApplication.getAppContext(), user.id, profileId))
                .create().handleIntent();

        UserProfileDao dao = UserProfileDao.getInstance();
        assertEquals("Ann", dao.getByIdAndUserId(profileId, user.id).getFirstName());
        // Zero means the pulled copy is not counted among the profiles waiting to be uploaded.
        assertEquals(0, dao.countUnsynchronizedProfileByUserId(user.id));
    }
}
