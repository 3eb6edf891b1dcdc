/*
 * Inflates the measure-history row layout and copies a prepared MeasureHistoryRowData into it:
 * icon, date, titles, values and colours go straight into the views. The row itself decides only
 * whether the second reading shows and what an empty row looks like. The local id kept by fillData
 * is what the share button broadcasts. Two setters switch both value texts between 20 sp and 14
 * sp; fillData never touches text size, so the last size set stays.
 */
package hk.com.cynerex.android.projects.andesfit.view.row;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryRowData;

/**
 * A row of the measure history: icon, date and one or two readings on the front view; a share
 * button on the back view.
 */
public class MeasureHistoryRow extends LinearLayout {

    @SuppressWarnings("unused")
    private static final String TAG = MeasureHistoryRow.class.getSimpleName();

    /**
     * In sp, so the sizes follow the user's font scale setting.
     */
    private static final float NORMAL_READING_TEXT_SIZE_IN_SP = 20;
    private static final float SMALLER_READING_TEXT_SIZE_IN_SP = 14;

    private ImageView measureIconImageView;
    private TextView measureDateTextView;
    private TextView reading1TitleTextView;
    private TextView reading1ValueTextView;
    private View reading2Layout;
    private TextView reading2TitleTextView;
    private TextView reading2ValueTextView;

    /**
     * 0 after a null fill, otherwise the id from the latest fillData.
     */
    private int measureLocalId;

    public MeasureHistoryRow(Context context) {
        this(context, null);
    }

    /**
     * This form lets the row be declared in XML layouts; attrs are passed only to LinearLayout.
     */
    public MeasureHistoryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUIElement(context);
    }

    private void initUIElement(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_measure_history, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(view);

        measureIconImageView = (ImageView) view.findViewById(R.id.measureIconImageView);
        measureDateTextView = (TextView) view.findViewById(R.id.measureDateTextView);
        reading1TitleTextView = (TextView) view.findViewById(R.id.reading1TitleTextView);
        reading1ValueTextView = (TextView) view.findViewById(R.id.reading1ValueTextView);
        reading2Layout = view.findViewById(R.id.reading2Layout);
        reading2TitleTextView = (TextView) view.findViewById(R.id.reading2TitleTextView);
        reading2ValueTextView = (TextView) view.findViewById(R.id.reading2ValueTextView);

        // Outside a swipe list the front view would let a tap fall through to the share button
        // under it, so a tap on the front is a tap on the row. A swipe list sets its own listener.
        view.findViewById(R.id.swipelist_frontview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick runs the row's own OnClickListener, if one is set.
                performClick();
            }
        });

        view.findViewById(R.id.shareButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at tap time, so a reused row shares its latest data, or id 0
                // after a null fill.
                MainApplication.broadcastRequestShareMeasureHistory(measureLocalId);
            }
        });
    }

    /**
     * A null row data shows an empty row.
     */
    public void fillData(MeasureHistoryRowData data) {
        // Each view is reset because a reused row would otherwise keep its last reading; the
        // second reading's texts are only hidden, not cleared.
        if (data == null) {
            measureLocalId = 0;
            measureIconImageView.setImageDrawable(null);
            measureDateTextView.setText(null);
            reading1TitleTextView.setText(null);
            reading1ValueTextView.setTextColor(getResources().getColor(R.color.measure_value_status_absent));
            reading1ValueTextView.setText(R.string.placeholder_wildcard);
            reading2Layout.setVisibility(View.GONE);
            return;
        }

        measureLocalId = data.measureLocalId;
        // An id of 0 or less means no icon, and the drawable is cleared so a reused row doesn't
        // keep an older icon.
        if (data.iconResId > 0) {
            measureIconImageView.setImageResource(data.iconResId);
        } else {
            measureIconImageView.setImageDrawable(null);
        }
        measureDateTextView.setText(data.readingDate);

        reading1TitleTextView.setText(data.reading1Title);
        reading1ValueTextView.setTextColor(data.reading1ValueTextColor);
        reading1ValueTextView.setText(data.reading1Value);

        // The second reading's texts are written even when hidden, so making the layout visible is
        // all that later showing needs.
        reading2Layout.setVisibility(data.showReading2Layout ? View.VISIBLE : View.GONE);
        reading2TitleTextView.setText(data.reading2Title);
        reading2ValueTextView.setTextColor(data.reading2ValueTextColor);
        reading2ValueTextView.setText(data.reading2Value);
    }

    /**
     * Both values are resized even when the second is hidden, so it already has the right size
     * once it shows.
     */
    public void setSmallerReadingTextSize() {
        reading1ValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SMALLER_READING_TEXT_SIZE_IN_SP);
        reading2ValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SMALLER_READING_TEXT_SIZE_IN_SP);
    }

    public void setNormalReadingTextSize() {
        reading1ValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NORMAL_READING_TEXT_SIZE_IN_SP);
        reading2ValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NORMAL_READING_TEXT_SIZE_IN_SP);
    }
}
