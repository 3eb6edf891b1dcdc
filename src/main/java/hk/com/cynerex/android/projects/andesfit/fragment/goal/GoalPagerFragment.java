/*
 * Shows the goal module as a pager with a circle page indicator, holding one
 * WeighingScaleGoalFragment page. Each onResume sets the title and a history add-on button on the
 * host's action bar. It then registers a receiver for the current-goal-list-retrieved broadcast
 * and starts GoalLoaderService to fetch that list for the signed-in user's default profile. When
 * the broadcast arrives, the pager adapter is told its data changed. onPause clears the button
 * listener and unregisters the receiver, so each registration is paired with one removal. The
 * progress and error dialog helpers build their dialog once and reuse it.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.goal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.goal.GoalHistoryListActivity;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;

public class GoalPagerFragment extends Fragment {
    public static final String TAG = GoalPagerFragment.class.getSimpleName();

    private ViewPager goalPager;
    private GoalFragmentStatePagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    /**
     * Updated from the indicator's page-change callback with the selected position.
     */
    private int currentPage;

    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;

    private IntentFilter currentGoalListRetrievedFilter;
    private BroadcastReceiver currentGoalListRetrievedReceiver;

    private ProgressDialog progressDialog;
    private ThemedAlertDialog errorDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ActionBarEmbeddable; a failed cast is rethrown with
            // a message naming the activity and the required interface.
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentGoalListRetrievedFilter = new IntentFilter();
        // The action is the app package name followed by the service's constant, so only
        // broadcasts sent with that same composed action reach the receiver.
        currentGoalListRetrievedFilter.addAction(
                MainApplication.getAppPackageName()
                        + GoalLoaderService.BROADCAST_CURRENT_GOAL_LIST_RETRIEVED);
        currentGoalListRetrievedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // pagerAdapter is created in onCreateView, and the receiver is only registered in
                // onResume, which runs after it, so the adapter exists here.
                pagerAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.goal_module_title);
        actionBarEmbeddable.getActionBarHelper()
                .enableTextAddonButton(getString(R.string.actionbar_addon_button_history));
        // The same listener instance is set on every resume and cleared in onPause.
        actionBarEmbeddable.setAddonButtonOnClickListener(startHistoryListListener);

        ((MainActivity) getActivity()).setSlidingMenuTouchMode(false);

        // Force-download latest goal list
        getActivity().registerReceiver(currentGoalListRetrievedReceiver,
                currentGoalListRetrievedFilter);
        // The receiver is registered before the service starts, so a result broadcast sent quickly
        // is not missed.
        getActivity().startService(GoalLoaderService.makeIntentToRetrieveCurrentGoalList(
                getActivity(),
                AuthenticatedUser.getInstance().getUserId(), AuthenticatedUser.getInstance().getDefaultProfileId()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener stops the shared action bar button from opening this fragment's
        // history screen while another screen owns the bar.
        actionBarEmbeddable.setAddonButtonOnClickListener(null);
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(currentGoalListRetrievedReceiver);
    }

    private View.OnClickListener startHistoryListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), GoalHistoryListActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goal_pager, container, false);

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new GoalFragmentStatePagerAdapter(getChildFragmentManager());
        goalPager = (ViewPager) view.findViewById(R.id.goalPager);
        goalPager.setAdapter(pagerAdapter);

        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(goalPager);
        // The page-change listener is given to the indicator, which is bound to the pager on the
        // line above.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    private void showProgressDialog(String message) {
        // The dialog is created once and cannot be cancelled by the user. Later calls only replace
        // the message, and show() runs only when the dialog is not already visible.
        if (progressDialog == null) {
            progressDialog = new ThemedProgressDialog(getActivity());
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field makes the next showProgressDialog call build a fresh dialog.
            progressDialog = null;
        }
    }

    /**
     * Default view error handler
     * <br>
     * <b>Data Validation</b>
     * <br>
     * N/A
     * <br>
     * <b>Whenever To Call</b>
     * <br>
     * All UI element populated.
     * <br>
     * @param message
     */
    private void showError(String message) {
        // Uses the host's current action bar title as the dialog title.
        showError(message, actionBarEmbeddable.getActionBarTitle());
    }

    /**
     * View error handler with custom title
     * <br>
     * <b>Data Validation</b>
     * <br>
     * N/A
     * <br>
     * <b>Whenever To Call</b>
     * <br>
     * All UI element populated.
     * <br>
     * @param message
     * @param title
     */
    private void showError(String message, String title) {
        // A single dialog is reused; if it is already visible, it is dismissed first so the new
        // message and title are shown by a fresh show() call.
        if (errorDialog == null) {
            errorDialog = new ThemedAlertDialog(getActivity());
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else if (errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        errorDialog.setMessage(message);
        errorDialog.setTitle(title);
        errorDialog.show();
    }

    /**
     * getCount always returns 1, so position is always 0, and getItem returns a new
     * WeighingScaleGoalFragment whenever the adapter asks for that page.
     */
    private static class GoalFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        private static final String TAG = "GoalFragmentStatePagerAdapter";

        public GoalFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new WeighingScaleGoalFragment();
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
