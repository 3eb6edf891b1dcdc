package hk.com.cynerex.android.projects.andesfit.view.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ViewHelper;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;

/**
 * A row of the user profile list: avatar, name and the marks of the profile in use and of the
 * Google Fit profile on the front view; edit and delete buttons on the back view, which only
 * broadcast the request for the activity to handle.
 */
public class UserProfileRow extends LinearLayout {

    @SuppressWarnings("unused")
    private static final String TAG = UserProfileRow.class.getSimpleName();

    private ImageView avatarImageView;
    private TextView nameTextView;
    private View defaultProfileMarkView;
    private View googleFitProfileMarkView;

    /**
     * Set by fillData, so edit and delete send the profile filled last. It is 0 before any fill.
     */
    private int userProfileId;

    public UserProfileRow(Context context) {
        super(context);
        initUIElement(context);
    }

    private void initUIElement(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_user_profile, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(view);

        avatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
        nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        defaultProfileMarkView = view.findViewById(R.id.defaultProfileMarkView);
        googleFitProfileMarkView = view.findViewById(R.id.googleFitProfileMarkView);

        view.findViewById(R.id.editButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.broadcastRequestEditUserProfile(userProfileId);
            }
        });

        view.findViewById(R.id.deleteButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row only sends the request. Any confirmation or removal from the list
                // happens in whatever handles the broadcast.
                MainApplication.broadcastRequestDeleteUserProfile(userProfileId);
            }
        });
    }

    public void fillData(UserProfile userProfile) {
        // Assigned first, since both marks below compare against it.
        userProfileId = userProfile.getId();

        ViewHelper.fillSmallProfilePic(userProfile, avatarImageView);
        nameTextView.setText(FormattingUtil.formatUserName(userProfile.getFirstName(), userProfile.getLastName()));

        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        // Only the profile whose id equals the signed-in user's default profile id shows this
        // mark.
        defaultProfileMarkView.setVisibility(
                userProfileId == authenticatedUser.getDefaultProfileId() ? View.VISIBLE : View.GONE);
        // Marked only while data is forwarded to Google Fit, as the profile id alone falls back to
        // the default profile.
        googleFitProfileMarkView.setVisibility(
                authenticatedUser.isGoogleFitEnabledForProfile(userProfileId) ? View.VISIBLE : View.GONE);
    }
}
