// Replacement for the unserved Caldroid library (2.x API): only the members this app calls.
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

/**
 * Hears the calendar's events: a tap on a date, and the calendar's view being created.
 */
public abstract class CaldroidListener {

    public abstract void onSelectDate(Date date, View view);

    public void onCaldroidViewCreated() {
    }
}
