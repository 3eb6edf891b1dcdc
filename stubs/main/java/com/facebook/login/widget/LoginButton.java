// Stand-in for the Facebook SDK sign-in service, which is not served: only the members this app
// calls. The account it signs in is registered by the run or test (LoginManager.registerAccount).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain button for layouts; it takes no attributes of its own.
 */
public class LoginButton extends Button {
    public LoginButton(Context context) {
        super(context);
    }

    /**
     * Clicks do not log in, unlike the SDK's button.
     */
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
