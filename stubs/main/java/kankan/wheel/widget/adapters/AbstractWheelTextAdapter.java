// Replacement for the unserved android-wheel library: only the members this app calls.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a wheel with one TextView per item, showing getItemText and styled by
 * configureTextView.
 */
public abstract class AbstractWheelTextAdapter {

    private static final int TEXT_COLOR = 0xFF101010;
    private static final int TEXT_SIZE_SP = 24;

    protected Context context;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * Returns the view showing the item, reusing convertView when given.
     */
    public View getItem(int index, View convertView) {
        // Any index reaches getItemText here; android-wheel returns null for an index outside the
        // item range.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            // A TextView reads its layout params when its text changes after a layout.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            configureTextView(view);
        }
        view.setText(getItemText(index));
        return view;
    }

    protected void configureTextView(TextView view) {
        view.setTextColor(TEXT_COLOR);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // One line without the single-line transformation: the wheel draws the item unattached
        // to a window, where a centred single-line text is laid out far out of sight.
        view.setMaxLines(1);
    }
}
