// Stand-in for the Google Play services client (Google Fit), which is not served: only the members
// this app calls.
package com.google.android.gms.fitness.data;

/**
 * One field value of a data point.
 */
public final class Value {
    private float value;

    Value() {
    }

    public void setFloat(float value) {
        this.value = value;
    }

    /**
     * The real asFloat throws for a value not in float format.
     */
    public float asFloat() {
        return value;
    }
}
