/*
 * Shows the signed-in user's profiles in a swipeable list, loaded page by page from the local
 * profile store, and lets the user switch the default profile, pick the Google Fit profile, add a
 * profile, link or unlink Facebook and sign out. onAttach requires the host to implement
 * ActionBarEmbeddable, onCreate builds the objects that outlive the view, and onCreateView and
 * onViewCreated wire the widgets and load the first page. Receivers and the action-bar add button
 * are active only between onResume and onPause. Server calls run in two AsyncTasks that share one
 * progress dialog and report through one reused message dialog. The adapter re-reads every loaded
 * profile from the store before each redraw, so local changes such as a new default profile id
 * appear.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSlidableActivity;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.RegisterUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.BaseRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserConnectFacebookRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserDisconnectFacebookRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileSetDefaultRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileSetDefaultResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.service.MeasureSynchronizationService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.setting.FacebookConnector;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.SwipeListViewHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;
import hk.com.cynerex.android.projects.andesfit.view.row.UserProfileRow;

import java.util.List;

/**
 * Manage the profiles associated the current user.
 */
public class UserManagementFragment extends Fragment {

    public static final String TAG = UserManagementFragment.class.getSimpleName();

    /**
     * Request code for the profile registration screen; onActivityResult reloads the list only
     * when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_CREATE_USER_PROFILE = 1043;

    /**
     * Maximum number of profiles read per store query; the adapter's current count is the offset
     * of the next query.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Host activity, cast in onAttach; supplies the add button, its listener slot and the default
     * title of message dialogs.
     */
    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;

    private SwipeListView userProfileListView;

    private Button toggleFacebookConnectivityButton;

    private Button signoutButton;

    /**
     * Created in onCreate, so the loaded profiles stay in it across view re-creation; its item
     * count drives paging.
     */
    private UserProfileArrayAdapter listAdapter;

    /**
     * Created lazily and set back to null on hide, so each later show builds a new dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * One dialog reused for errors and for success notices; a new message replaces the old one
     * instead of stacking dialogs.
     */
    private ThemedAlertDialog errorDialog;

    /**
     * Shared by the default-profile prompt and the Google Fit prompt; built once, while the
     * message and OK button are replaced on every use.
     */
    private AlertDialog switchUserProfileConfirmationDialog;

    /**
     * Built on the first Facebook sign-in and reused by later ones.
     */
    private FacebookConnector fbConnector;

    /**
     * Position of the row last swiped open, set in onOpened; -1 means no row has been opened yet.
     */
    private int lastOpenedRowPosition = -1;

    /**
     * Set when a fetch returns no rows, which stops onLastListItem from querying again; cleared by
     * a reset.
     */
    private boolean hasReachedEndOfList = false;

    /**
     * Switch request still running; it is cancelled when the user confirms another switch.
     */
    private SetDefaultUserProfileTask latestSetDefaultUserProfileTask;

    /**
     * Built in onCreate, attached to the host in onResume and detached in onPause.
     */
    private View.OnClickListener actionBarAddonButtonOnClickListener;

    /**
     * - Receive broadcast message from Activity to react on sliding-menu opened event.
     */
    private BroadcastReceiver slidingMenuOnOpenReceiver;

    /**
     * Matches the action formed from the app package name plus the sliding-menu-open suffix.
     */
    private IntentFilter slidingMenuOnOpenFilter;

    /*
     * - Receive broadcast message and react on user profile updated.
     */
    private BroadcastReceiver userProfileUpdatedReceiver;

    /**
     * Matches the profile-updated action, formed from the app package name plus its suffix.
     */
    private IntentFilter userProfileUpdatedFilter;

    /**
     * Fails at attach time if the host does not implement ActionBarEmbeddable, rethrowing with a
     * message that names the host and the required interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement "
                    + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    /**
     * Builds the objects that must exist before the view does: the add-button listener, the list
     * adapter and both broadcast receivers with their filters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a profile is refused in offline mode, and the user gets a message
                // instead.
                if (AuthenticatedUser.getInstance().isOfflineMode()) {
                    showError(getString(R.string.offlinemode_dialog_operation_not_supported));
                } else {

                    // Opens registration in extra-profile mode; a successful result reloads the
                    // list through onActivityResult.
                    Intent intent = new Intent(getActivity(), RegisterUserProfileActivity.class);
                    intent.putExtras(RegisterUserProfileActivity
                            .makeRequestForCreatingExtraUserProfile());
                    startActivityForResult(intent, REQUEST_CODE_CREATE_USER_PROFILE);
                }
            }
        };

        listAdapter = new UserProfileArrayAdapter(getActivity());

        slidingMenuOnOpenFilter = new IntentFilter(MainApplication.getAppPackageName()
                + BaseSlidableActivity.BROADCAST_SLIDING_MENU_OPEN);
        // Opening the sliding menu closes any open swipe row so it does not stay open behind the
        // menu.
        slidingMenuOnOpenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeOpenedSwipeListRow();
            }
        };

        userProfileUpdatedFilter = new IntentFilter();
        userProfileUpdatedFilter.addAction(MainApplication.getAppPackageName()
                + MainApplication.BROADCAST_NOTIFICATION_USER_PROFILE_UPDATED);
        // Any profile update broadcast reloads the list from the first page, dropping what was
        // loaded.
        userProfileUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetchAndAppendNextPage(true);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment framework attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_user_management, container, false);

        initUIElement(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Appends rather than resets, so if the adapter already holds items from an earlier view,
        // the page after them is loaded.
        this.fetchAndAppendNextPage(false);
        refreshFacebookConnectivityButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title and add button are set on every resume because onPause clears the listener; the
        // add button acts for this screen only while it is in front.
        getActivity().setTitle(R.string.profile_management_module_title);

        actionBarEmbeddable.getActionBarHelper().enableImageAddonButton(R.drawable.actionbar_btn_add);
        actionBarEmbeddable.setAddonButtonOnClickListener(actionBarAddonButtonOnClickListener);

        // Receivers are registered only while resumed and must stay paired with the unregister
        // calls in onPause.
        getActivity().registerReceiver(slidingMenuOnOpenReceiver, slidingMenuOnOpenFilter);
        getActivity().registerReceiver(userProfileUpdatedReceiver, userProfileUpdatedFilter);

        // The overridden notifyDataSetChanged re-reads each loaded profile, so edits made on other
        // screens while this one was paused are shown.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching the listener keeps the shared add button from opening profile registration
        // once this fragment is paused.
        actionBarEmbeddable.setAddonButtonOnClickListener(null);

        getActivity().unregisterReceiver(slidingMenuOnOpenReceiver);
        getActivity().unregisterReceiver(userProfileUpdatedReceiver);

        closeOpenedSwipeListRow();
    }

    /**
     * - Close the opened row if any.
     */
    private void closeOpenedSwipeListRow() {
        // Nothing to close until some row has been swiped open.
        if (this.lastOpenedRowPosition >= 0) {
            userProfileListView.closeAnimate(this.lastOpenedRowPosition);
        }
    }

    /**
     * - Append next page.
     * 
     * @param reset clear list (false => append only)
     */
    private void fetchAndAppendNextPage(boolean reset) {

        // An open row is closed before clearing, because its saved position would not match the
        // reloaded list.
        if (reset) {
            closeOpenedSwipeListRow();
            listAdapter.clear();
            this.hasReachedEndOfList = false;
        }

        UserProfileDao dao = UserProfileDao.getInstance();
        int userId = AuthenticatedUser.getInstance().getUserId();
        // The offset is the number already loaded; e.g. with 50 rows shown, the next query asks
        // for up to 50 rows starting at row 50.
        List<UserProfile> nextPage = dao.getAllByUserId(userId, PAGE_SIZE, listAdapter.getCount());

        // A null or empty page marks the end of the list, and onLastListItem then stops fetching.
        // A reset clears this flag, so scrolling loads further pages again after a reload.
        if (nextPage != null && nextPage.size() != 0) {
            listAdapter.addAll(nextPage);
        } else {
            this.hasReachedEndOfList = true;
        }
    }

    /**
     * - Refresh the button according to current Facebook connectivity of the user.
     */
    private void refreshFacebookConnectivityButton() {
        // Label follows the current link state; it is refreshed when the view is created and after
        // each successful connect or disconnect.
        if (AuthenticatedUser.getInstance().isConnectedFacebook()) {
            toggleFacebookConnectivityButton.setText(R.string.user_button_disconnect_facebook);
        } else {
            toggleFacebookConnectivityButton.setText(R.string.user_button_connect_facebook);
        }
    }

    /**
     * Disconnecting sends the request at once, while connecting first goes through Facebook
     * sign-in, whose callback sends the connect request. The click handler has already checked
     * offline mode and network.
     */
    private void toggleFacebookConnectivity() {

        AuthenticatedUser user = AuthenticatedUser.getInstance();

        if (user.isConnectedFacebook()) {
            UserDisconnectFacebookRequest request = new UserDisconnectFacebookRequest(user.getUserId(),
                    user.getUserToken());
            new ManageFacebookConnectivityTask().execute(request);
        } else {
            signInWithFacebook();
        }
    }

    private void signInWithFacebook() {

        // The connector and its callback are created once; each later tap only starts sign-in
        // again.
        if (this.fbConnector == null) {
            this.fbConnector = new FacebookConnector(getActivity(), new FacebookConnector.FBListener() {

                @Override
                public void onFacebookConnected(String facebookId, String facebookToken,
                        String facebookEmail) {

                    // The user is read when the callback fires, so the id and token are the
                    // current ones.
                    AuthenticatedUser signedInUser = AuthenticatedUser.getInstance();
                    UserConnectFacebookRequest request = new UserConnectFacebookRequest(
                            signedInUser.getUserId(), signedInUser.getUserToken());
                    request.setFacebookId(facebookId);
                    request.setFacebookToken(facebookToken);

                    new ManageFacebookConnectivityTask().execute(request);
                }
            });
        }

        this.fbConnector.signInWithFacebook();
    }

    /**
     * Binds the list to the adapter and swipe listener and wires the Facebook and sign-out
     * buttons; runs from onCreateView, before onViewCreated loads data.
     */
    private void initUIElement(View view) {

        userProfileListView = (SwipeListView) view.findViewById(R.id.userProfileListView);
        // Passes the window manager so the helper can fit the swipe list to user profile rows.
        SwipeListViewHelper.getInstance()
                .adjustSwipeListViewForUserProfileRow(getActivity().getWindowManager(), userProfileListView);
        userProfileListView.setAdapter(listAdapter);
        userProfileListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onOpened(int position, boolean toRight) {

                // When a different row opens, the earlier one is closed, so at most one row stays
                // open at a time.
                if (lastOpenedRowPosition >= 0 && lastOpenedRowPosition != position) {

                    final int targetPosition = lastOpenedRowPosition;
                    // Posted so the close runs on the UI thread after the current swipe callback
                    // has returned.
                    userProfileListView.post(new Runnable() {
                        @Override
                        public void run() {
                            userProfileListView.closeAnimate(targetPosition);
                        }
                    });
                }

                lastOpenedRowPosition = position;
            }

            @Override
            public void onClickFrontView(int position) {

                // With Google Fit forwarding enabled, a tap asks which action to take; otherwise
                // it goes straight to switching the default profile.
                final UserProfile profile = (UserProfile) listAdapter.getItem(position);

                if (AuthenticatedUser.getInstance().isForwardDataToGoogleFitEnabled()) {
                    promptClickRowAction(profile);
                } else {
                    switchProfile(profile);
                }
            }

            @Override
            public void onLastListItem() {
                // More rows are fetched only until one fetch comes back empty.
                if (!hasReachedEndOfList) {
                    fetchAndAppendNextPage(false);
                }
            }
        });

        toggleFacebookConnectivityButton = (Button) view.findViewById(R.id.toggleFacebookConnectivityButton);
        signoutButton = (Button) view.findViewById(R.id.signoutButton);

        toggleFacebookConnectivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: offline mode first, then network; without a network the
                // message depends on whether the user is linking or unlinking.
                if (AuthenticatedUser.getInstance().isOfflineMode()) {
                    showError(getString(R.string.offlinemode_dialog_operation_not_supported));
                } else if (NetworkUtil.isNetworkConnected(getActivity())) {
                    toggleFacebookConnectivity();
                } else {
                    if (AuthenticatedUser.getInstance().isConnectedFacebook()) {
                        showError(getString(R.string.user_disconnect_facebook_error_no_internet_connection));
                    } else {
                        showError(getString(R.string.user_connect_facebook_error_no_internet_connection));
                    }
                }
            }
        });

        signoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-out asks for confirmation first; OK calls signout on the host, so the host
                // must be a MainActivity.
                ThemedAlertDialog dialog = new ThemedAlertDialog(getActivity());
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).signout();
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // pass
                            }
                        });
                dialog.setMessage(getString(R.string.user_dialog_signout));
                dialog.setTitle(R.string.dialog_title_attention);
                dialog.show();
            }
        });
    }

    /**
     * Offers two actions; the index passed to the click listener follows the order of the items
     * array.
     */
    private void promptClickRowAction(final UserProfile userProfile) {
        final CharSequence[] items = { getString(R.string.profile_switch_option_switch_profile),
                getString(R.string.profile_switch_option_set_googlefit) };
        OptionPickerDialog dialog = new OptionPickerDialog(getActivity());
        dialog.setTitle(R.string.profile_switch_choose_action);
        dialog.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 switches the default profile and index 1 sets the Google Fit profile.
                switch (which) {
                case 0:
                    switchProfile(userProfile);
                    break;

                case 1:
                    switchGoogleFitProfile(userProfile);
                    break;

                // Any other index only closes the picker.
                default:
                    dialog.dismiss();
                    break;
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // pass
                    }
                });
        dialog.show();
    }

    /**
     * - Switch default profile according to the specified profile.
     */
    private void switchProfile(UserProfile userProfile) {
        // Tapping the profile that is already the default shows a notice with its name instead of
        // a confirmation.
        if (userProfile.getId() == AuthenticatedUser.getInstance().getDefaultProfileId()) {
            promptOnReclickDefaultUserProfile(FormattingUtil.formatUserName(
                    userProfile.getFirstName(), userProfile.getLastName()));
        } else {
            promptSwitchDefaultUserProfile(userProfile.getId());
        }
    }

    private void promptOnReclickDefaultUserProfile(String profileName) {

        // The profile name is put into the message template, and toString keeps only the plain
        // text for the dialog.
        String preformattedMsg = getString(R.string.profile_switch_dialog_profile_already_selected);
        CharSequence formattedMsg = FormattingUtil.formatSpannable(preformattedMsg, profileName);

        showError(formattedMsg.toString());
    }

    /**
     * - Wrap the confirmation dialog and user profile switch task.
     */
    private void promptSwitchDefaultUserProfile(final int userProfileId) {

        // The dialog is built once; if it is already showing, it is dismissed so that the show
        // below starts over with the new message.
        if (this.switchUserProfileConfirmationDialog == null) {
            this.switchUserProfileConfirmationDialog = new ThemedAlertDialog(getActivity());
            this.switchUserProfileConfirmationDialog.setTitle(R.string.dialog_title_attention);
            this.switchUserProfileConfirmationDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            if (this.switchUserProfileConfirmationDialog.isShowing()) {
                this.switchUserProfileConfirmationDialog.dismiss();
            }
        }

        // The dialog is shared with the Google Fit prompt, so the message is set every time
        this.switchUserProfileConfirmationDialog.setMessage(getString(R.string.profile_switch_dialog_confirmation));
        // The OK button is replaced on every call so that it captures this call's userProfileId.
        this.switchUserProfileConfirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AuthenticatedUser authUser = AuthenticatedUser.getInstance();

                        // In offline mode the switch is done locally, with no server request.
                        if (authUser.isOfflineMode()) {

                            // Update current default user profile
                            UserProfile targetProfile = UserProfileDao.getInstance().getById(
                                    userProfileId);
                            targetProfile.setSynchronized(false); // Request for synchronization once switch to online mode
                            UserProfileDao.getInstance().save(targetProfile);

                            // Update authenticated user
                            onDefaultUserProfileSwitched(authUser.getUserId(), targetProfile.getId());
                        } else {

                            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so
                            // only the newest switch request changes the default profile.
                            if (latestSetDefaultUserProfileTask != null) {
                                latestSetDefaultUserProfileTask.cancel(true);
                                latestSetDefaultUserProfileTask = null;
                            }

                            UserProfileSetDefaultRequest request = new UserProfileSetDefaultRequest(
                                    authUser.getUserId(), authUser.getUserToken(), userProfileId);
                            latestSetDefaultUserProfileTask = new SetDefaultUserProfileTask();
                            latestSetDefaultUserProfileTask.execute(request);
                        }
                    }
                });
        this.switchUserProfileConfirmationDialog.show();
    }

    private void switchGoogleFitProfile(UserProfile userProfile) {
        // Tapping the profile already chosen for Google Fit shows a notice with its name instead
        // of a confirmation.
        if (userProfile.getId() == AuthenticatedUser.getInstance().getGoogleFitProfileId()) {
            promptOnReclickSwitchGoogleFitProfile(FormattingUtil.formatUserName(
                    userProfile.getFirstName(), userProfile.getLastName()));
        } else {
            promptSwitchGoogleFitProfile(userProfile.getId());
        }
    }

    private void promptOnReclickSwitchGoogleFitProfile(String profileName) {

        String preformattedMsg = getString(R.string.profile_switch_dialog_profile_already_selected);
        CharSequence formattedMsg = FormattingUtil.formatSpannable(preformattedMsg, profileName);

        showError(formattedMsg.toString());
    }

    /**
     * Uses the same shared dialog as the default-profile prompt, replacing its message and OK
     * button each time.
     */
    private void promptSwitchGoogleFitProfile(final int userProfileId) {

        if (switchUserProfileConfirmationDialog == null) {
            switchUserProfileConfirmationDialog = new ThemedAlertDialog(getActivity());
            switchUserProfileConfirmationDialog.setTitle(R.string.dialog_title_attention);
            switchUserProfileConfirmationDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            if (switchUserProfileConfirmationDialog.isShowing()) {
                switchUserProfileConfirmationDialog.dismiss();
            }
        }

        switchUserProfileConfirmationDialog.setMessage(getString(R.string.profile_switch_set_googlefit_confirmation));
        switchUserProfileConfirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AuthenticatedUser auth = AuthenticatedUser.getInstance();
                        // The Google Fit choice is stored only on the signed-in user object, with
                        // no server request; the adapter refresh redraws the rows.
                        auth.setGoogleFitProfileId(userProfileId);

                        listAdapter.notifyDataSetChanged();
                    }
                });
        switchUserProfileConfirmationDialog.show();
    }

    /**
     * Shared end step of a switch, called from the offline path and after a successful server
     * response: stores the default id, redraws, starts a delta measure sync when online, then
     * shows a success dialog.
     */
    private void onDefaultUserProfileSwitched(int userId, int userProfileId) {

        AuthenticatedUser.getInstance().setDefaultProfileId(userProfileId);

        listAdapter.notifyDataSetChanged();

        // Start MeasureSynchronizationService to load measure data -- if online
        if (!AuthenticatedUser.getInstance().isOfflineMode()) {
            // Without a network connection the sync is skipped and the switch still completes.
            if (NetworkUtil.isNetworkConnected(getActivity())) {
                Intent service = MeasureSynchronizationService.makeIntentToLoadMeasureDeltaOnly(
                        getActivity(), userId, userProfileId);
                getActivity().startService(service);
            }
        }

        // Any open message dialog is closed so the success dialog is the only one on screen.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        ThemedAlertDialog dialog = new ThemedAlertDialog(getActivity());
        dialog.setTitle(R.string.dialog_title_attention);
        dialog.setMessage(getString(R.string.profile_switch_dialog_succeeded));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NOSONAR do nothing
                    }
                });

        // Runs however the dialog closes, including through OK, and sends the host back to its
        // first module.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // After success message dismissed -> jump back to the first module
                ((MainActivity) getActivity()).navigateToFragment(0);
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads from the first page so the new profile shows up in the order the store returns.
        if (requestCode == REQUEST_CODE_CREATE_USER_PROFILE && resultCode == Activity.RESULT_OK) {
            fetchAndAppendNextPage(true);
        }
    }

    private void showProgressDialog(String message) {

        // Not cancelable, so the user cannot dismiss it while a task is running.
        if (this.progressDialog == null) {
            this.progressDialog = new ThemedProgressDialog(getActivity());
            this.progressDialog.setCancelable(false);
        }

        // The message is updated even when the dialog is already showing.
        this.progressDialog.setMessage(message);

        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    /**
     * Nulled after dismiss so the next showProgressDialog builds a new dialog.
     */
    private void hideProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Uses the current action-bar title as the dialog title.
     */
    private void showError(String message) {
        showError(message, actionBarEmbeddable.getActionBarTitle());
    }

    private void showError(String message, String title) {
        // Built once with an OK button that only closes it; a showing dialog is dismissed first so
        // the new message and title are shown fresh.
        if (this.errorDialog == null) {
            this.errorDialog = new ThemedAlertDialog(getActivity());
            this.errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // NOSONAR do nothing
                        }
                    });
        } else {
            if (errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
        }

        this.errorDialog.setMessage(message);
        this.errorDialog.setTitle(title);
        this.errorDialog.show();
    }

    /**
     * Manage Facebook connectivity of the user:
     * 
     * 1. Connect Facebook. <br/>
     * req: {@link UserConnectFacebookRequest} res: {@link BaseResponse}
     * 
     * 2. Disconnect Facebook. <br/>
     * req: {@link UserDisconnectFacebookRequest} res: {@link BaseResponse}
     */
    private class ManageFacebookConnectivityTask extends AsyncTask<BaseRequest, Void, BaseResponse> {

        /**
         * Set in doInBackground only when the server reports success, and read in onPostExecute;
         * it stays null after a failure.
         */
        private String successNotificationMessage;

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.progress_loading));
        }

        @Override
        protected BaseResponse doInBackground(BaseRequest... params) {

            // Only the first request passed to execute is used.
            BaseRequest request = params[0];
            BaseResponse response = null;

            // The request type chooses the API call; any other type leaves the response null,
            // which validate reports as a network error.
            if (request instanceof UserConnectFacebookRequest) {

                UserConnectFacebookRequest connectReq = (UserConnectFacebookRequest) request;
                response = ApiHelper.getInstance().userConnectFacebook(connectReq);

                if (response != null && !response.hasError()) {
                    successNotificationMessage = getString(R.string.user_connect_facebook_success);

                    // Update registered Facebook ID
                    AuthenticatedUser.getInstance().setFacebookId(connectReq.getFacebookId());
                    AuthenticatedUser.getInstance().setFacebookToken(connectReq.getFacebookToken());
                }
            } else if (request instanceof UserDisconnectFacebookRequest) {

                UserDisconnectFacebookRequest disconnectReq = (UserDisconnectFacebookRequest) request;
                response = ApiHelper.getInstance().userDisconnectFacebook(disconnectReq);

                if (response != null && !response.hasError()) {
                    successNotificationMessage = getString(R.string.user_disconnect_facebook_success);

                    // An empty Facebook id is stored once the server confirms the unlink.
                    AuthenticatedUser.getInstance().setFacebookId("");
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(BaseResponse response) {

            hideProgressDialog();

            // The success notice goes through the shared message dialog, and the button label is
            // refreshed to the new link state.
            if (validate(response)) {

                if (successNotificationMessage != null) {
                    showError(successNotificationMessage);
                }

                refreshFacebookConnectivityButton();
            }
        }

        /**
         * Null counts as no network. An error response is first offered to preprocessError; if it
         * is not handled, a translated message is shown when the resource id is positive,
         * otherwise the server's reason. Only a non-null response without an error returns true.
         */
        private boolean validate(BaseResponse response) {

            boolean isValid = false;

            if (response == null) {
                showError(getString(R.string.error_no_network_connection));
                return isValid;
            } else if (response.hasError()) {

                // Error handling
                boolean isHandled = ApiHelper.getInstance().preprocessError(response);

                if (!isHandled) {
                    int errMsgResourceId = ApiHelper.getInstance().translateErrorMessage(
                            response.getErrorCode());
                    if (errMsgResourceId > 0) {
                        showError(getString(errMsgResourceId));
                    } else {
                        showError(response.getReason());
                    }
                }
                return isValid;
            }

            isValid = true;
            return isValid;
        }
    }

    private class SetDefaultUserProfileTask extends
            AsyncTask<UserProfileSetDefaultRequest, Void, UserProfileSetDefaultResponse> {

        /**
         * Copied from the request in doInBackground because onPostExecute receives only the
         * response.
         */
        private int targetUserId;

        private int targetUserProfileId;

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.progress_loading));
        }

        @Override
        protected UserProfileSetDefaultResponse doInBackground(UserProfileSetDefaultRequest... params) {

            UserProfileSetDefaultResponse response = null;

            UserProfileSetDefaultRequest request = params[0];
            targetUserId = request.getUserId();
            targetUserProfileId = request.getUserProfileId();

            // Blocking server call, made on the task's background thread.
            response = ApiHelper.getInstance().userProfileSetDefault(request);

            return response;
        }

        @Override
        protected void onPostExecute(UserProfileSetDefaultResponse response) {

            hideProgressDialog();

            // Local state changes only after the server accepts the new default profile.
            if (validate(response)) {
                onDefaultUserProfileSwitched(targetUserId, targetUserProfileId);
            }
        }

        /**
         * Applies the same rules as the Facebook task's validate: null means no network, and
         * errors are preprocessed, then translated or shown as the server's reason.
         */
        private boolean validate(BaseResponse response) {

            boolean isValid = false;

            if (response == null) {
                showError(getString(R.string.error_no_network_connection));
                return isValid;
            } else if (response.hasError()) {

                // Error handling
                boolean isHandled = ApiHelper.getInstance().preprocessError(response);

                if (!isHandled) {
                    int errMsgResourceId = ApiHelper.getInstance().translateErrorMessage(
                            response.getErrorCode());
                    if (errMsgResourceId > 0) {
                        showError(getString(errMsgResourceId));
                    } else {
                        showError(response.getReason());
                    }
                }
                return isValid;
            }

            isValid = true;
            return isValid;
        }
    }

    /**
     * - Sugar class to delegate the list item creation to specific row.
     */
    private class UserProfileArrayAdapter extends ArrayAdapter<UserProfile> {

        /**
         * Used to re-read loaded profiles before each redraw.
         */
        private UserProfileDao userProfileDao;

        public UserProfileArrayAdapter(Context context) {
            super(context, R.layout.row_user_profile);
            userProfileDao = UserProfileDao.getInstance();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            UserProfileRow row;
            // Reuses recycled rows; the cast holds because every row this list shows is created
            // here.
            if (convertView == null) {
                row = new UserProfileRow(getContext());
            } else {
                row = (UserProfileRow) convertView;
            }

            // Data is filled on every call, since a recycled row still shows the profile it held
            // before.
            row.fillData((UserProfile) getItem(position));
            return row;
        }

        @Override
        public void notifyDataSetChanged() {
            // Refreshes every loaded item in place from the store before notifying, so the cost
            // grows with the number of rows loaded.
            int size = getCount();
            for (int i = 0; i < size; i++) {
                UserProfile targetProfile = getItem(i);
                userProfileDao.refresh(targetProfile);
            }
            super.notifyDataSetChanged();
        }
    }
}
