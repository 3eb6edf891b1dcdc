// Stand-in for the Google Play services client (Google Fit), which is not served: only the members
// this app calls.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * A result that the stand-in already has, so await returns it at once.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit units) {
        return result;
    }
}
