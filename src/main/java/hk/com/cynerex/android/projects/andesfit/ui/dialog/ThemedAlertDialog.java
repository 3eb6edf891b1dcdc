/*
 * An alert dialog that, on its first start, restyles the platform title, the message and up to
 * three buttons with the app's regular and button fonts. The views are looked up after
 * super.onStart, once the platform layout exists. Any view that cannot be found, or has an
 * unexpected type, is skipped. A flag stops the work from repeating on later shows.
 */
package hk.com.cynerex.android.projects.andesfit.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

public class ThemedAlertDialog extends AlertDialog {

    private static final String TAG = ThemedAlertDialog.class.getSimpleName();

    private boolean appliedAppTypeFace = false;

    public ThemedAlertDialog(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!appliedAppTypeFace) {
            // Title font
            int alertTitleId = getContext().getResources().getIdentifier("alertTitle", "id", "android");
            if (alertTitleId > 0) {
                View tv = this.findViewById(alertTitleId);
                if (tv != null && tv instanceof TextView) {
                    ((TextView) tv).setTypeface(FontUtil.getRegularTypeFace());
                }
            }

            // Message font
            View messageView = this.findViewById(android.R.id.message);
            if(messageView != null && messageView instanceof TextView) {
                ((TextView)messageView).setTypeface(FontUtil.getRegularTypeFace());
            }

            // Button font
            Button positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
            if(positiveButton != null) {
                positiveButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            Button neutralButton = this.getButton(DialogInterface.BUTTON_NEUTRAL);
            if(neutralButton != null) {
                neutralButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            Button negativeButton = this.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(negativeButton != null) {
                negativeButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            appliedAppTypeFace = true;
        }
    }

}
