/*
 * Builds a row of equal-width buttons from a list of labels and tracks one selected index, giving
 * the first, middle and last buttons different backgrounds. setOptionList creates the buttons,
 * from the XML attribute or a caller, and then reapplies the current index. Clicks go through
 * select, which updates every button's selected state and posts the listener callback;
 * setSelectedIndex and clearSelection change the selection silently.
 */
package hk.com.cynerex.android.projects.andesfit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import hk.com.cynerex.android.projects.andesfit.R;

public class ThemedToggleButton extends LinearLayout {
	
	private static final String TAG = "ThemedToggleButton";
	
	public static interface ToggleButtonListener {
		public void onButtonClicked(int selectedButtonIndex);
	}
	
	private Button[] buttons;
	
	private ToggleButtonListener toggleButtonListener;
	
	/**
	 * -1 means no selection, but select turns any out-of-range index, -1 included, into 0, so only
	 * clearSelection leaves every button unselected.
	 */
	private int selectedButtonIndex = 0;
	
	public ThemedToggleButton(Context context) {
		this(context, null, 0);
	}

	public ThemedToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ThemedToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initUIElement(context);
		
		// The first attribute of the ThemedToggleButton styleable, when present, supplies the
		// labels as a text array.
		final TypedArray arr = context.obtainStyledAttributes(attrs, 
				R.styleable.ThemedToggleButton);
		
		if(arr.hasValue(0)) { 
			setOptionList(arr.getTextArray(0));
		}
		
		arr.recycle();
	}
	
	public void setToggleButtonListener(ToggleButtonListener listener) {
		toggleButtonListener = listener;
	}
	
	public void setOptionList(CharSequence[] options) {
		super.removeAllViews();
		
		LayoutInflater infl = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buttons = new Button[options.length];
		
		for(int i=0; i<buttons.length; i++) {
			
			final int index = i;
			
			buttons[i] = makeButton(infl);
			buttons[i].setText(options[i]);
			
			// A single option gets the leftmost background, because index 0 is tested first.
			if(i == 0) {
				buttons[i].setBackgroundResource(R.drawable.toggle_button_leftmost);
			} else if(i == buttons.length - 1) {
				buttons[i].setBackgroundResource(R.drawable.toggle_button_rightmost);
			} else {
				buttons[i].setBackgroundResource(R.drawable.toggle_button_middle);
			}
			
			buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index, true);
				}
			});
			
			addView(buttons[i]);
		}
		
		// Reapplies the previous index without notifying; if it is -1 or too large for the new
		// list, the first button is selected.
		select(selectedButtonIndex, false);
	}
	
	public void clearSelection() {
		selectedButtonIndex = -1;
		
		if(buttons != null) {
			for(int i=0; i<buttons.length; i++) {
				buttons[i].setSelected(false);
			}
		}
	}
	
	public void setSelectedIndex(int index) {
		select(index, false);
	}

	private void select(int index, boolean triggerActionListener) {
		
		if(buttons == null) {
			selectedButtonIndex = -1;
			return;
		}
		
		selectedButtonIndex = index >=0 && index < buttons.length ? index : 0;
		
		for(int i=0; i<buttons.length; i++) {
			buttons[i].setSelected(i == selectedButtonIndex);
		}
		
		if(triggerActionListener && buttons.length > 0 && toggleButtonListener != null) {
			// The callback is posted to the button's queue, so it runs after the click handling
			// returns, and it reads selectedButtonIndex only when it runs, so a selection made in
			// between is what gets reported.
			buttons[selectedButtonIndex].post(new Runnable() {
				@Override 
				public void run() {
					// Checked again because the listener may be replaced or cleared before the
					// posted runnable runs.
					if(toggleButtonListener != null) {
						toggleButtonListener.onButtonClicked(selectedButtonIndex);
					}
				}
			});
		}
		
		invalidate();
	}
	
	private void initUIElement(final Context context) {
		
		super.setOrientation(LinearLayout.HORIZONTAL);
		super.setDividerDrawable(getResources().getDrawable(R.drawable.toggle_button_divider_vertical));
		// Dividers appear only between buttons, not at either end.
		super.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.weight = 1;
		param.gravity = Gravity.CENTER;
		
		// The row sizes itself to the full parent width with weight 1.
		setLayoutParams(param);
	}
	
	private Button makeButton(LayoutInflater infl) {
		Button btn = (Button)infl.inflate(R.layout.toggle_button, null);
		
		// Width 0 with weight 1 makes the buttons share the row width equally.
		LayoutParams param = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		param.weight = 1;
		param.gravity = Gravity.CENTER;
		
		btn.setLayoutParams(param);
		return btn;
	}
	
	/**
	 * The size is in pixels and reaches only the current buttons; buttons made by a later
	 * setOptionList keep the layout's text size.
	 */
	public void setButtonTextSize(float textSize) {
		if(buttons != null) {
			for(int i=0; i<buttons.length; i+=1) {
				buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
		}
	}
}
