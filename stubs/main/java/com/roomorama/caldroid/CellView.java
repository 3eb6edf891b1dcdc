// Replacement for the unserved Caldroid library (2.x API): only the members this app calls.
package com.roomorama.caldroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of one date cell in the month grid.
 */
public class CellView extends TextView {

    /**
     * Plain TextView here; Caldroid's CellView also has custom date states.
     */
    public CellView(Context context) {
        super(context);
    }

    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
