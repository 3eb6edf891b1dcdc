package hk.com.cynerex.android.projects.andesfit.setting;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Posts the user's texts (a reading, a goal) to Facebook through its share dialog.
 */
public class FacebookSharing {

    public static void share(Activity activity, String text) {
        ShareDialog.show(activity, new ShareLinkContent.Builder().setQuote(text).build());
    }
}
