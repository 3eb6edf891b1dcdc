/*
 * Shows a swipeable series of tutorial images and a page indicator. A caller puts a typed-array
 * resource id in the intent with makeBundle. onCreate resolves that array into a list of drawable
 * ids, and the pager adapter uses the list for its page count and its fragments. Changing pages
 * sets the button to Skip before the last page and to Finish on it; either one closes the
 * activity.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.fragment.TutorialFragment;

import java.util.ArrayList;
import java.util.List;

public class TutorialPagerActivity extends BaseSessionRequiredInnerActivity {

    public static final String TAG = "TutorialPagerActivity";

    /**
     * The key is prefixed with the app package name in both makeBundle and initFromBundle; both
     * must build it the same way or the lookup fails.
     */
    private static final String EXTRA_TUTORAL_DRAWABLE_ARRAY_RES_ID
            = "." + TAG + ".EXTRA_TUTORAL_DRAWABLE_ARRAY_RES_ID";

    /**
     * Builds the extras that launch this activity; the id must name a typed array of drawables.
     */
    public static Bundle makeBundle(int tutorialDrawableArrayResId) {
        Bundle result = new Bundle();
        result.putInt(MainApplication.getAppPackageName() + EXTRA_TUTORAL_DRAWABLE_ARRAY_RES_ID, tutorialDrawableArrayResId);
        return result;
    }


    private TutorialPagerAdapter pagerAdapter;
    private ViewPager tutorialPager;
    private CirclePageIndicator pageIndicator;
    private Button advanceButton;
    /**
     * Starts at the first page and changes only through the page-change listener.
     */
    private int currentPage = 0;

    private List<Integer> drawableIds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages always come from the intent extras, which a recreated activity keeps too.
        initFromBundle(getIntent().getExtras());

        // The adapter must exist before initUIElement attaches it to the pager, and refreshView
        // needs the button that initUIElement finds.
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        initUIElement();
        refreshView();
    }

    private void initFromBundle(Bundle bundle) {
        // Stays 0 when the bundle or key is missing, which gives an empty list: no pages and a
        // Finish button.
        int tutorialDrawableArrayResId = 0;
        if (null != bundle) {
            String key = MainApplication.getAppPackageName() + EXTRA_TUTORAL_DRAWABLE_ARRAY_RES_ID;
            if (bundle.containsKey(key)) {
                tutorialDrawableArrayResId = bundle.getInt(key);
            }
        }

        drawableIds = new ArrayList<>();
        if (tutorialDrawableArrayResId > 0) {
            final TypedArray array = getResources().obtainTypedArray(tutorialDrawableArrayResId);
            for (int i = 0; i < array.length(); i++) {
                // An entry that is not a resource yields -1, which is stored as it is.
                final int id = array.getResourceId(i, -1);
                drawableIds.add(id);
            }
            // Releases the TypedArray once all ids have been copied out.
            array.recycle();
        }
    }

    private void refreshView() {
        // With three images, pages 0 and 1 show a yellow Skip and page 2 shows a green Finish;
        // with an empty list, 0 < -1 is false, so Finish is shown.
        if (currentPage < drawableIds.size() - 1) {
            advanceButton.setText(R.string.tutorial_button_skip);
            advanceButton.setBackgroundResource(R.drawable.button_themed_yellow);
        } else {
            advanceButton.setText(R.string.tutorial_button_finish);
            advanceButton.setBackgroundResource(R.drawable.button_themed_green);
        }
    }

    private void initUIElement() {
        setContentView(R.layout.activity_tutorial_pager);
        advanceButton = (Button) findViewById(R.id.advanceButton);
        tutorialPager = (ViewPager) findViewById(R.id.tutorialPager);
        tutorialPager.setAdapter(pagerAdapter);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(tutorialPager);

        // The listener is set on the indicator, not the pager, and keeps currentPage and the
        // button in step with swipes.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                refreshView();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip and Finish both just close the tutorial.
                finish();
            }
        });
    }


    /**
     * Pages come from the drawable id list built in initFromBundle; each position gets a
     * TutorialFragment for the matching image.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return TutorialFragment.newInstance(drawableIds.get(i));
        }

        @Override
        public int getCount() {
            return drawableIds.size();
        }

    }
}
