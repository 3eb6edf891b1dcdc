/*
 * A compound view that shows one measurement: a type icon, the value text, the date and time, a
 * share button, a unit toggle button and a reading meter. The constructor inflates the layout and
 * reads the show flags from XML attributes; the setters can change those flags later. Flags take
 * effect only in fillData, so set them before calling it. fillData takes one of three paths: no
 * measure, a measure with a value, or a measure without a value. Each path ends in
 * postDecorateReadingMeter, which shows or hides the meter. The fields measure and
 * visibleMeasurementUnit are read later by the share and toggle click handlers.
 */
package hk.com.cynerex.android.projects.andesfit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.unit.GenericMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;

import java.text.SimpleDateFormat;

/**
 * A vertical-or-horizontal LinearLayout host whose only child is the inflated
 * view_measure_value_detail layout; every widget field below points into that child.
 */
public class MeasureValueDetailView extends LinearLayout {
    private static final String TAG = "MeasureValueDetailView";

    /**
     * The container whose bottom padding postDecorateReadingMeter switches between view_padding
     * and zero, depending on whether the meter is shown.
     */
    private ViewGroup measureInfoLayout;

    private ImageView measureTypeImageView;
    private TextView measureValueView;
    private TextView measureDateTimeView;
    private ImageButton shareMeasureButton;
    private Button toggleMeasureUnitButton;

    private ViewGroup readingMeterLayout;
    private ReadingMeter readingMeter;

    /**
     * The measure from the latest fillData call. The share click handler reads its id at click
     * time; while it is null, a click does nothing.
     */
    private Measure measure;

    private boolean showMeasureDateTime = true;
    private boolean showShareButton = true;
    private boolean showUnitInTextView = false;
    private boolean showToggleUnitButton = true;
    /**
     * fillData sets this to false when the interpreter returns no meter parameters. Only
     * setShowReadingMeter turns it back on, so later fillData calls keep the meter hidden.
     */
    private boolean showReadingMeter = true;

    /**
     * Created once in the constructor and reused by every fillData call. A color resource id set
     * on it in one call stays set for later calls that do not set a new one.
     */
    private AbstractMetricFormatter metricFormatterWithoutUnit;
    private MeasureValueViewListener listener;
    /**
     * The unit currently on screen, handed to the listener when the toggle button is clicked. Only
     * the two measure paths of fillData assign it; the no-measure path leaves the previous value.
     */
    private MeasurementUnit visibleMeasurementUnit;

    public interface MeasureValueViewListener {
        /**
         * Called from the toggle button's click handler. It receives the root view of this view's
         * hierarchy and the current visibleMeasurementUnit field.
         */
        void onToggleUnitButtonClicked(View decoyViewRoot, MeasurementUnit visibleMeasurementUnit);
    }

    /**
     * Enables the toggle button only when a listener is set. fillData later sets the enabled state
     * again for its own path, so the button state depends on which of the two ran last.
     */
    public void setListener(MeasureValueViewListener listener) {
        this.listener = listener;
        if (listener == null) {
            this.toggleMeasureUnitButton.setEnabled(false);
        } else {
            this.toggleMeasureUnitButton.setEnabled(true);
        }
    }

    public MeasureValueDetailView(Context context) {
        this(context, null, 0);
    }

    public MeasureValueDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The UI must be inflated before the attributes are read, because value_size is applied
     * straight to measureValueView. Each flag is overwritten only when its attribute is present,
     * so the field initialisers serve as the defaults.
     */
    public MeasureValueDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        this.initUIElement(context);

        this.metricFormatterWithoutUnit = new GenericMetricFormatter();

        // defStyle is passed as the default style attribute and 0 as the default style resource,
        // so values resolve from attrs, then from the theme attribute.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MeasureValueDetailView,
                defStyle, 0);

        // The size is read as a pixel dimension and applied with COMPLEX_UNIT_PX. The fallback of
        // 10 is only reached if hasValue is true yet no dimension resolves.
        if (a.hasValue(R.styleable.MeasureValueDetailView_value_size)) {
            this.measureValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getDimension(R.styleable.MeasureValueDetailView_value_size, 10));
        }

        if (a.hasValue(R.styleable.MeasureValueDetailView_show_measure_date)) {
            this.showMeasureDateTime = a.getBoolean(R.styleable.MeasureValueDetailView_show_measure_date,
                    this.showMeasureDateTime);
        }

        if (a.hasValue(R.styleable.MeasureValueDetailView_show_share_button)) {
            this.showShareButton = a.getBoolean(R.styleable.MeasureValueDetailView_show_share_button,
                    this.showShareButton);
        }

        if (a.hasValue(R.styleable.MeasureValueDetailView_show_unit_in_value_textview)) {
            this.showUnitInTextView = a.getBoolean(R.styleable.MeasureValueDetailView_show_unit_in_value_textview,
                    this.showUnitInTextView);
        }

        if (a.hasValue(R.styleable.MeasureValueDetailView_show_toggle_unit_button)) {
            this.showToggleUnitButton = a.getBoolean(R.styleable.MeasureValueDetailView_show_toggle_unit_button,
                    this.showToggleUnitButton);
        }

        if (a.hasValue(R.styleable.MeasureValueDetailView_show_reading_meter)) {
            this.showReadingMeter = a.getBoolean(R.styleable.MeasureValueDetailView_show_reading_meter,
                    this.showReadingMeter);
        }

        // The TypedArray is released only after every attribute is read; reading it after recycle
        // is not allowed.
        a.recycle();

        // Layout previews get a 35.5 degree Celsius temperature on an empty Measure. With the
        // default flags the value goes through the edit-mode branch without unit and shows "35.5".
        // The date is hidden when the Measure has no creation time.
        if (this.isInEditMode()) {
            //Dummy data for IDE viewer
            MeasureValue measureValue = new MeasureValue();
            measureValue.setMeasurementUnit(MeasurementUnit.DEGREE_CELSIUS);
            measureValue.setRawValue(35.5f);

            Measure measure = new Measure();

            this.fillData(MeasurementType.makeMeasurementInterpreter(MeasurementType.TEMPERATURE_BODY),
                    measure,
                    measureValue);
        }
    }

    /**
     * The layout is inflated without a parent, then added with its own params: full width, content
     * height, weight 1, centred. The findViewById lookups below therefore search inside that
     * child.
     */
    private void initUIElement(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.view_measure_value_detail, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.weight =1;
        layoutParams.gravity = Gravity.CENTER;
        child.setLayoutParams(layoutParams);
        this.addView(child);

        this.measureInfoLayout = (ViewGroup) this.findViewById(R.id.measureInfoLayout);

        this.measureTypeImageView = (ImageView) findViewById(R.id.measureTypeImageView);
        this.measureValueView = (TextView) findViewById(R.id.measureValueView);
        this.measureDateTimeView = (TextView) findViewById(R.id.measureDateTimeView);

        this.shareMeasureButton = (ImageButton) findViewById(R.id.shareMeasureButton);

        this.toggleMeasureUnitButton = (Button) this.findViewById(R.id.toggleMeasureUnitButton);
        // The button starts disabled; setListener or fillData enables it.
        this.toggleMeasureUnitButton.setEnabled(false);

        // The handler reads the measure field at click time, so it always shares the measure
        // passed to the latest fillData call.
        this.shareMeasureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (measure != null) {
                    MainApplication.broadcastRequestShareMeasureHistory(measure.getId());
                }
            }
        });

        // The handler passes the field value, not the unit given to any particular fillData call.
        this.toggleMeasureUnitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onToggleUnitButtonClicked(getRootView(), visibleMeasurementUnit);
                }
            }
        });

        this.readingMeterLayout = (ViewGroup) this.findViewById(R.id.readingMeterLayout);
        this.readingMeter = (ReadingMeter) this.findViewById(R.id.readingMeter);
    }

    /**
     * Each of these setters only stores its flag; nothing on screen changes until the next
     * fillData call.
     */
    public void setShowMeasureDateTime(boolean showMeasureDateTime) {
        this.showMeasureDateTime = showMeasureDateTime;
    }

    public void setShowShareButton(boolean showShareButton) {
        this.showShareButton = showShareButton;
    }

    public void setShowUnitInTextView(boolean showUnitInTextView) {
        this.showUnitInTextView = showUnitInTextView;
    }

    public void setShowToggleUnitButton(boolean showToggleUnitButton) {
        this.showToggleUnitButton = showToggleUnitButton;
    }

    public void setShowReadingMeter(boolean showReadingMeter) {
        this.showReadingMeter = showReadingMeter;
    }

    /**
     * With a null unit, a present value is shown in its own stored unit, and a missing value gets
     * no unit.
     */
    public void fillData(AbstractMeasurementInterpreter measurementInterpreter,
                         Measure measure,
                         MeasureValue measureValue) {
        this.fillData(measurementInterpreter, measure, measureValue, null);
    }

    /**
     * Fills every widget from the interpreter, measure and value. visibleMeasurementUnit, when not
     * null, overrides the unit stored on the value. The icon is always chosen with age 0 and male
     * true, whatever the profile. The share button is always hidden here.
     */
    public void fillData(AbstractMeasurementInterpreter measurementInterpreter,
                         Measure measure,
                         MeasureValue measureValue,
                         MeasurementUnit visibleMeasurementUnit) {
        int colorStringResId;

        this.measure = measure;

        // ----------------------------------------
        // measure type icon (universal)
        // ----------------------------------------
        this.measureTypeImageView.setImageResource(
                measurementInterpreter.getMeasureValueTextualIconResourceId(
                        0,
                        true,
                        measureValue
                )
        );

        // ----------------------------------------
        // textview (i.e. measure readout)
        // ----------------------------------------

        // we simply hide *this* button
        this.shareMeasureButton.setVisibility(View.GONE);

        // textView: reset to default state
        this.measureValueView.setTextColor(
                getContext().getResources().getColor(R.color.measure_value_status_absent)
        );
        // Resetting to the placeholder text in the absent color first means any path that never
        // sets the text, such as the no-measure path, still shows a neutral readout.
        this.measureValueView.setText(R.string.placeholder_wildcard);

        // No measure: the date is hidden and the toggle button is shown but disabled. The meter
        // uses a generic profile (age 0, male) with the pointer hidden. The method returns early
        // and skips the profile lookup.
        if (measure == null) {
            this.measureDateTimeView.setVisibility(View.GONE);

            this.toggleMeasureUnitButton.setVisibility(
                    this.showToggleUnitButton ? View.VISIBLE : View.GONE
            );
            if (this.showToggleUnitButton) {
                this.toggleMeasureUnitButton.setEnabled(false);
                if (this.isInEditMode()) {
                    this.toggleMeasureUnitButton.setText("C");
                } else if (visibleMeasurementUnit != null) {
                    AbstractMetricFormatter defaultMetricFormatter =
                            MeasurementUnit.makeMetricFormatter(visibleMeasurementUnit);
                    this.toggleMeasureUnitButton.setText(
                            defaultMetricFormatter.format("")
                    );
                }
            }

            if (this.showReadingMeter) {
                ReadingMeter.MeterParam meterParam = measurementInterpreter.getMeterParam(
                        this.getContext().getResources(),
                        0,
                        true,
                        visibleMeasurementUnit
                );

                // A null MeterParam means this interpreter has no meter for that unit, so the
                // meter is turned off here and stays off for later calls.
                if (meterParam == null) {
                    this.showReadingMeter = false;
                } else {
                    this.readingMeter.setMeterParam(meterParam);
                    this.readingMeter.hidePointer();
                }
            }

            this.postDecorateReadingMeter();

            return;
        }

        // measure date and time

        if (this.showMeasureDateTime && measure.getCreatedAt() != null) {
            this.measureDateTimeView.setVisibility(View.VISIBLE);

            // Previews avoid FormattingUtil and use a fixed year/month/day pattern. At runtime,
            // weekday, date and time fill the three arguments of the resource format string.
            if (this.isInEditMode()) {
                this.measureDateTimeView.setText(
                        (new SimpleDateFormat("yyyy/MM/dd")).format(
                                measure.getCreatedAt()
                        )
                );
            } else {
                FormattingUtil util = FormattingUtil.getInstance();

                this.measureDateTimeView.setText(
                        getResources().getString(
                                R.string.measure_history_detail_datetime_format,
                                util.formatWeekday(measure.getCreatedAt()),
                                util.formatDate(measure.getCreatedAt()),
                                util.formatTime(measure.getCreatedAt())
                        )
                );
            }
        } else {
            this.measureDateTimeView.setVisibility(View.GONE);
        }

        // The profile is refreshed through the DAO so that its age and sex are loaded before they
        // pick the colour and meter ranges. Previews use an empty new UserProfile instead of
        // touching the database.
        UserProfile profile = measure.getProfile();
        if (this.isInEditMode()) {
            profile = new UserProfile();
        } else {
            UserProfileDao.getInstance().refresh(profile);
        }

        if (measureValue != null) {
            // An explicit unit wins. For example, a value stored in DEGREE_CELSIUS and shown with
            // a Fahrenheit unit passed in gets the Fahrenheit formatter here, while the raw number
            // itself is passed on unchanged.
            if (visibleMeasurementUnit != null) {
                this.visibleMeasurementUnit = visibleMeasurementUnit;
            } else {
                this.visibleMeasurementUnit = measureValue.getMeasurementUnit();
            }

            AbstractMetricFormatter defaultMetricFormatter = MeasurementUnit.makeMetricFormatter(
                    this.visibleMeasurementUnit
            );

            // With the unit shown, a fresh per-unit formatter gets the interpreter's colour id for
            // this age, sex and value. Only raw values above zero are formatted; zero or negative
            // values show the placeholder through the same formatter.
            if (this.showUnitInTextView) {
                // measure value with unit

                this.measureValueView.setTextColor(Color.BLACK);
                if (this.isInEditMode()) {
                    // The preview uses a fixed one-decimal format, for example 35.5 becomes "35.5
                    // C".
                    if (measureValue.getRawValue() > 0) {
                        this.measureValueView.setText(
                                String.format(
                                        "%.1f C",
                                        measureValue.getRawValue()
                                )
                        );
                    } else {
                        this.measureValueView.setText(
                                this.getResources().getString(R.string.placeholder_wildcard)
                        );
                    }
                } else {
                    colorStringResId = measurementInterpreter.getMeasureValueColorResourceId(
                            profile.getAge(),
                            profile.isMale(),
                            measureValue
                    );

                    defaultMetricFormatter.setMeasureValueColorResourceId(colorStringResId);
                    if (measureValue.getRawValue() > 0) {
                        this.measureValueView.setText(
                                defaultMetricFormatter.format(
                                        this.getResources().getString(
                                                measurementInterpreter.getRawMetricValueFormatStringResId(),
                                                measureValue.getRawValue()
                                        )
                                )
                        );
                    } else {
                        this.measureValueView.setText(
                                defaultMetricFormatter.format(
                                        this.getResources().getString(R.string.placeholder_wildcard)
                                )
                        );
                    }
                }
            } else {
                // measure value without unit

                if (this.isInEditMode()) {
                    if (measureValue.getRawValue() > 0) {
                        this.measureValueView.setText(
                                String.valueOf(
                                        measureValue.getRawValue()
                                )
                        );
                    } else {
                        this.measureValueView.setText(
                                this.getResources().getString(R.string.placeholder_wildcard)
                        );
                    }
                } else {
                    colorStringResId = measurementInterpreter.getMeasureValueColorResourceId(
                            profile.getAge(),
                            profile.isMale(),
                            measureValue
                    );

                    // Without the unit, the shared formatter gets the colour id again on each
                    // call, so it does not carry over between values.
                    metricFormatterWithoutUnit.setMeasureValueColorResourceId(colorStringResId);
                    if (measureValue.getRawValue() > 0) {
                        this.measureValueView.setText(
                                this.metricFormatterWithoutUnit.format(
                                        this.getResources().getString(
                                                measurementInterpreter.getRawMetricValueFormatStringResId(),
                                                measureValue.getRawValue()
                                        )
                                )
                        );
                    } else {
                        this.measureValueView.setText(
                                this.metricFormatterWithoutUnit.format(
                                        this.getResources().getString(R.string.placeholder_wildcard)
                                )
                        );
                    }
                }
            }

            // toggle unit button

            this.toggleMeasureUnitButton.setVisibility(
                    this.showToggleUnitButton ? View.VISIBLE : View.GONE
            );
            // A real value makes the toggle usable. Its label is the visible unit's formatter
            // applied to an empty value.
            if (this.showToggleUnitButton) {
                this.toggleMeasureUnitButton.setEnabled(true);
                if (this.isInEditMode()) {
                    this.toggleMeasureUnitButton.setText("C");
                } else {
                    this.toggleMeasureUnitButton.setText(
                            defaultMetricFormatter.format("")
                    );
                }
            }

            // reading meter

            if (this.showReadingMeter) {
                // The meter range depends on the profile's age and sex and on the visible unit,
                // and the pointer is placed at the raw value.
                ReadingMeter.MeterParam meterParam = measurementInterpreter.getMeterParam(
                        this.getContext().getResources(),
                        profile.getAge(),
                        profile.isMale(),
                        this.visibleMeasurementUnit
                );

                if (meterParam == null) {
                    this.showReadingMeter = false;
                } else {
                    this.readingMeter.setMeterParam(meterParam);
                    this.readingMeter.setPointerLevel(measureValue.getRawValue());
                }
            }
        } else {
            // not measured

            // TextView

            if (visibleMeasurementUnit != null) {
                this.visibleMeasurementUnit = visibleMeasurementUnit;
            } else {
                this.visibleMeasurementUnit = null;
            }

            AbstractMetricFormatter defaultMetricFormatter = MeasurementUnit.makeMetricFormatter(
                    this.visibleMeasurementUnit
            );

            if (this.isInEditMode()) {
                this.measureValueView.setText("");
            } else {
                // This path does not set a colour id on the shared formatter, so it formats the
                // empty text with whatever id an earlier call left.
                this.measureValueView.setText(
                        this.metricFormatterWithoutUnit.format("")
                );
            }

            // placeholder ToggleMeasureUnitButton

            this.toggleMeasureUnitButton.setVisibility(
                    this.showToggleUnitButton ? View.VISIBLE : View.GONE
            );
            if (this.showToggleUnitButton) {
                // The button is shown for layout consistency but disabled, since there is no value
                // to convert.
                this.toggleMeasureUnitButton.setEnabled(false);
                if (this.isInEditMode()) {
                    this.toggleMeasureUnitButton.setText("C");
                } else {
                    this.toggleMeasureUnitButton.setText(
                            defaultMetricFormatter.format("")
                    );
                }
            }

            // ReadingMeter

            if (this.showReadingMeter) {
                // The meter still shows the range for this profile and unit, but its pointer is
                // hidden because there is no reading.
                ReadingMeter.MeterParam meterParam = measurementInterpreter.getMeterParam(
                        this.getContext().getResources(),
                        profile.getAge(),
                        profile.isMale(),
                        this.visibleMeasurementUnit
                );

                if (meterParam == null) {
                    this.showReadingMeter = false;
                } else {
                    this.readingMeter.setMeterParam(meterParam);
                    this.readingMeter.hidePointer();
                }
            }
        }

        // Every path that returns normally ends here, so the meter's visibility follows the
        // showReadingMeter value after any change made above.
        this.postDecorateReadingMeter();
    }

    /**
     * When the meter is shown, its layout is visible and the info layout gets a bottom padding of
     * view_padding. When it is hidden, the layout is GONE and the bottom padding is zero. Left,
     * top and right padding are kept as they are.
     */
    private void postDecorateReadingMeter() {
        // decorate container in order to show or hide reading meter

        if (this.showReadingMeter) {
            this.readingMeterLayout.setVisibility(View.VISIBLE);

            this.measureInfoLayout.setPadding(
                    this.measureInfoLayout.getPaddingLeft(),
                    this.measureInfoLayout.getPaddingTop(),
                    this.measureInfoLayout.getPaddingRight(),
                    (int)getResources().getDimension(R.dimen.view_padding)
            );
        } else {
            this.readingMeterLayout.setVisibility(View.GONE);

            this.measureInfoLayout.setPadding(
                    this.measureInfoLayout.getPaddingLeft(),
                    this.measureInfoLayout.getPaddingTop(),
                    this.measureInfoLayout.getPaddingRight(),
                    0
            );
        }
    }
}
