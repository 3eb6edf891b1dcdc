/*
 * A progress dialog that gives its message text the app's regular font the first time it starts; a
 * flag makes later starts skip this. The lookup runs after super.onStart so the platform message
 * view exists. It is skipped if that view is missing or is not a TextView.
 */
package hk.com.cynerex.android.projects.andesfit.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

public class ThemedProgressDialog extends ProgressDialog {

    private boolean appliedAppTypeFace = false;

    public ThemedProgressDialog(Context context) {
        super(context);
    }

    public ThemedProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!appliedAppTypeFace) {
            // Message font
            View messageView = this.findViewById(android.R.id.message);
            if(messageView != null && messageView instanceof TextView) {
                ((TextView)messageView).setTypeface(FontUtil.getRegularTypeFace());
            }

            appliedAppTypeFace = true;
        }
    }

}
