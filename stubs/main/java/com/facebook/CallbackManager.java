// Stand-in for the Facebook SDK sign-in service, which is not served: only the members this app
// calls. The account it signs in is registered by the run or test (LoginManager.registerAccount).
package com.facebook;

import android.content.Intent;

/**
 * The stand-in answers a login without an activity round trip, so no activity result is its own.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
