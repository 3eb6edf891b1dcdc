/*
 * Checks the paged tutorial screen, built from a bundle that names a drawable array. After being
 * recreated it must still hold the oximeter's two pages. Its advance button must read skip on the
 * first page and finish on the last, and pressing it on the last page must finish the screen.
 */
package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.TutorialPagerActivity;

public class DeviceTutorialTest extends SignInTestCase {

    /**
     * Identifies the image on screen by the resource id that Robolectric records when a drawable
     * is created from a resource.
     */
    private static int shownDrawable(TutorialPagerActivity tutorial) {
        ImageView image = tutorial.findViewById(R.id.tutorialImageView);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Starts where a device screen's tutorial starts (the oximeter screen's intent, built as that
     * screen builds it).
     */
    @Test
    public void theDeviceTutorialPagesKeepTheirPagesWhenRecreatedAndFinish() {
        // The tutorial is opened by a signed-in user whose default profile is 7.
        signInWithLocalProfile(registerUser("ann@example.com", "secret1"), 7);
        Intent intent = new Intent(MainApplication.getAppContext(), TutorialPagerActivity.class);
        intent.putExtras(TutorialPagerActivity.makeBundle(R.array.tutorial_drawable_list_for_oximeter));

        ActivityController<TutorialPagerActivity> controller =
                Robolectric.buildActivity(TutorialPagerActivity.class, intent).setup();
        settle();
        // Recreating builds a new instance from the saved state and the intent, so the checks
        // below read that instance from the controller.
        controller.recreate();
        settle();
        TutorialPagerActivity tutorial = controller.get();
        ViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        Button advance = tutorial.findViewById(R.id.advanceButton);
        // The oximeter array has two pages, and the first page shows first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(R.drawable.tutorial_oximeter_page_1, shownDrawable(tutorial));
        assertEquals(tutorial.getString(R.string.tutorial_button_skip), advance.getText().toString());

        // Moving to the last page switches the button label from skip to finish.
        pager.setCurrentItem(1);
        settle();
        assertEquals(tutorial.getString(R.string.tutorial_button_finish), advance.getText().toString());
        click(tutorial, R.id.advanceButton);
        assertTrue(tutorial.isFinishing());
    }
}
