/*
 * Inflates a label, a value and an arrow into itself and exposes a setter for each. The label can
 * also come from the styleable "label" attribute, which the two-argument constructor reads once,
 * after the views exist.
 */
package hk.com.cynerex.android.projects.andesfit.view.row;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;

/**
 * A setting row: a label, the current value and an arrow telling the row can be tapped. The label
 * comes from the layout attribute "label" or from setLabelViewText.
 */
public class SimpleSettingRow extends LinearLayout {

    @SuppressWarnings("unused")
    private static final String TAG = SimpleSettingRow.class.getSimpleName();

    private TextView labelTextView;
    private TextView valueTextView;
    private ImageView arrowImageView;

    public SimpleSettingRow(Context context) {
        this(context, null);
    }

    public SimpleSettingRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUIElement(context);

        // This must come after initUIElement, since labelTextView is null before it. Without the
        // attribute, getString gives null and the label stays empty.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleSettingRow);
        labelTextView.setText(a.getString(R.styleable.SimpleSettingRow_label));
        // The TypedArray goes back to the framework here and must not be read afterwards.
        a.recycle();
    }

    private void initUIElement(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_simple_setting, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(view);

        labelTextView = (TextView) view.findViewById(R.id.labelTextView);
        valueTextView = (TextView) view.findViewById(R.id.valueTextView);
        arrowImageView = (ImageView) view.findViewById(R.id.arrowImageView);
    }

    public void setLabelViewText(CharSequence text) {
        // Replaces any label that was set from the layout attribute.
        labelTextView.setText(text);
    }

    /**
     * A null text empties the value.
     */
    public void setValueViewText(CharSequence text) {
        valueTextView.setText(text);
    }

    public void setArrowVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden arrow takes no space in the layout.
        arrowImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
