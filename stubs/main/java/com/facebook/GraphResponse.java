// Stand-in for the Facebook SDK's Graph API, which is not served: only the members this app calls.
// It answers about the account that the run or test registered (LoginManager.registerAccount).
package com.facebook;

/**
 * The answer to a Graph request; the app reads the answered object from the callback alone.
 */
public class GraphResponse {
    GraphResponse() {
    }
}
