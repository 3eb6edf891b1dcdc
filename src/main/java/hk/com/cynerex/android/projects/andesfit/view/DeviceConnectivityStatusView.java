/*
 * A compound status panel for a device connection inflates its own layout, keeps references to its
 * child views, and fills in the logo, the title and the unconnected instruction from XML
 * attributes. setConnecting() and setConnected() switch the background colour, instruction text
 * and text size between the two states, and they record the state that isConnected() reports. The
 * cancel button forwards clicks to an optional listener. setVisibility() starts or stops the frame
 * animation as it shows or hides the panel.
 */
package hk.com.cynerex.android.projects.andesfit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;

public class DeviceConnectivityStatusView extends RelativeLayout
{
    private static final String TAG = DeviceConnectivityStatusView.class.getSimpleName();

    private View rootView;
    private ImageView deviceLogoView;
    private TextView deviceTitleView;
    private TextView deviceInstructionView;
    private ImageView deviceConnectivityAnimView;
    private Button cancelConnectivityButton;

    private AnimationDrawable deviceConnectivityAnimationDrawable;
    private DeviceConnectivityStatusViewListener listener;
    private String unconnectedText;
    private float customizedUnconnectedTextSizeInPx = 0;
    private boolean isConnected = false;

    public interface DeviceConnectivityStatusViewListener
    {
        public void onCancelButtonClickedListener(View cancelButton);
    }

    public DeviceConnectivityStatusView(Context context) {
        this(context, null);
    }

    public DeviceConnectivityStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceConnectivityStatusView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        // init() runs before the attributes are read because their values are written into child
        // views that inflation creates.
        init(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeviceConnectivityStatusView, defStyleAttr, 0);

        // attribute indices within R.styleable.DeviceConnectivityStatusView:
        // 0 = customized unconnected text size, 1 = logo, 2 = unconnected instruction, 3 = title
        if (a.hasValue(1))
        {
            // The -1 fallback is never used because hasValue() is checked first.
            deviceLogoView.setImageResource(a.getResourceId(1, -1));
        }

        // A missing title or instruction attribute yields null, which TextView shows as empty
        // text.
        deviceTitleView.setText(a.getString(3));

        unconnectedText = a.getString(2);
        deviceInstructionView.setText(unconnectedText);

        if ( a.hasValue(0) )
        {
            // getDimension() returns pixels, which is why setConnecting() applies this value with
            // COMPLEX_UNIT_PX.
            customizedUnconnectedTextSizeInPx = a.getDimension(0, 10);
        }

        a.recycle();
    }

    private void init(Context context)
    {

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent drops the layout root's own params, so params are set on it
        // by hand below.
        rootView = inflater.inflate(R.layout.view_device_connectivity_status, null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.gravity = Gravity.CENTER;

        rootView.setLayoutParams(lp);

        this.addView(rootView);

        // Must follow addView(): findViewById searches this view's children, so earlier lookups
        // would find nothing.
        initializeReference();
    }

    private void initializeReference()
    {
        deviceLogoView = (ImageView)findViewById(R.id.deviceLogoView);
        deviceTitleView = (TextView)findViewById(R.id.deviceTitleView);
        deviceInstructionView = (TextView)findViewById(R.id.deviceInstructionView);
        // Lets instruction text longer than the view scroll inside it.
        deviceInstructionView.setMovementMethod(new ScrollingMovementMethod());
        deviceConnectivityAnimView = (ImageView)findViewById(R.id.deviceConnectivityAnimView);

        // The layout's animation image must hold an AnimationDrawable, or this cast fails.
        deviceConnectivityAnimationDrawable = (AnimationDrawable)deviceConnectivityAnimView.getDrawable();

        cancelConnectivityButton = (Button)findViewById(R.id.cancelConnectivityButton);

        cancelConnectivityButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onCancelButtonClickedListener(view);
                }
            }

        });
    }

    public void setListener(DeviceConnectivityStatusViewListener listener)
    {
        this.listener = listener;
    }

    public void setConnecting() {
        isConnected = false;
        rootView.setBackgroundResource(R.color.device_connectivity_bg_device_unconnected);
        deviceInstructionView.setText(unconnectedText);

        // Zero means no custom size was given; a custom size of zero or less also falls back to
        // the default dimension.
        if ( customizedUnconnectedTextSizeInPx > 0)
        {
            deviceInstructionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customizedUnconnectedTextSizeInPx);
        }
        else
        {
            deviceInstructionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.connectivity_instruction_text_size));
        }
    }

    public void setConnected() {
        isConnected = true;

        // Skips start() while the frames are already running, for example on repeated
        // setConnected() calls.
        if (deviceConnectivityAnimationDrawable.isRunning() == false) {
            deviceConnectivityAnimationDrawable.start();
        }

        rootView.setBackgroundResource(R.color.device_connectivity_bg_device_connected);

        deviceInstructionView.setText(R.string.device_connectivity_instruction_device_connected);
        deviceInstructionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.connectivity_instruction_text_size));
    }

    @Override
    public void setVisibility(int visibility) {

        // Keeps the frame animation running only while the panel is visible; INVISIBLE and GONE
        // both stop it.
        if ( visibility == View.VISIBLE ) {
            deviceConnectivityAnimationDrawable.start();
        }
        else {
            deviceConnectivityAnimationDrawable.stop();
        }

        super.setVisibility(visibility);
    }

    /**
     * False until setConnected() is called; setConnecting() sets it back to false.
     */
    public boolean isConnected() {
        return isConnected;
    }

}
