// Stand-in for the Google Play services client (Google Fit), which is not served: only the members
// this app calls.
package com.google.android.gms.common.api;

/**
 * An API a client is built for, such as Fitness.HISTORY_API.
 */
public final class Api {
}
