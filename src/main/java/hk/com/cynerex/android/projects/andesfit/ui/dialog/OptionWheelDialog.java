/*
 * Shows a scrolling wheel of text options with OK and Cancel buttons and reports the chosen index
 * through a listener. The dialog keeps its own list of strings: setOptionList copies into it and
 * the wheel adapter reads it directly, so the wheel and getOption always see the same entries. OK
 * reports the wheel's current index when it falls inside the list, Cancel reports the
 * cancellation, and both then dismiss. Button fonts are set once in onStart, after the buttons
 * exist.
 */
package hk.com.cynerex.android.projects.andesfit.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class OptionWheelDialog extends AlertDialog {

    public interface ListenerInterface {
        public void onOptionSelected(int index);
        public void onDialogCancelled();
    }

    /**
     * A no-op implementation, so callers can override only the callback they need.
     */
    public static class OptionWheelDialogListener implements ListenerInterface {
        public void onOptionSelected(int index) {}
        public void onDialogCancelled() {}
    }

    private Context context;
    private WheelView optionWheelView;

    /**
     * Cleared and refilled in place and never reassigned; both the adapter and getOption read this
     * field.
     */
    private List<String> optionList;

    private OptionWheelAdapter listAdapter;

    /**
     * May stay null, in which case both buttons only dismiss the dialog.
     */
    private ListenerInterface optionWheelDialogListener;

    private boolean appliedAppTypeFace = false;

    public OptionWheelDialog(Context context) {
        super(context);
        this.context = context;
        this.optionList = new ArrayList<String>();
        listAdapter = new OptionWheelAdapter(context);
        initView();
    }

    public void onStart() {
        super.onStart();

        if(!appliedAppTypeFace) {
            // Button font
            Button positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
            if(positiveButton != null) {
                positiveButton.setTypeface(FontUtil.getButtonTypeFace());
            }

            Button negativeButton = this.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(negativeButton != null) {
                negativeButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            appliedAppTypeFace = true;
        }
    }

    public void setOptionList(List<String> optionList) {
        // A null argument leaves the list empty. Because the entries are copied, later changes to
        // the caller's list do not reach the wheel.
        this.optionList.clear();
        if(optionList != null) {
            this.optionList.addAll(optionList);
        }
        if(optionWheelView != null) {
            optionWheelView.invalidateWheel(true);
        }
    }

    public String getOption(int index) {
        // Out-of-range indexes fall back to the first option, or to "" when the list is empty. For
        // example, with ["Low","High"], getOption(5) returns "Low" and getOption(1) returns
        // "High".
        if(index < 0 || index >= optionList.size()) {
            if( optionList.size() > 0  ) {
                return optionList.get(0);
            }
            else {
                return "";
            }
        }
        else {
            return optionList.get(index);
        }
    }

    public void setSelectedIndex(int index) {
        // Uses the same first-item fallback as getOption. The bounds check uses the current list,
        // so call this after setOptionList.
        if(index < 0 || index >= optionList.size()) {
            optionWheelView.setCurrentItem(0);
        }
        else {
            optionWheelView.setCurrentItem(index);
        }
    }

    public void setOptionWheelDialogListener(ListenerInterface optionWheelDialogListener) {
        this.optionWheelDialogListener = optionWheelDialogListener;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflater.inflate(R.layout.dialog_option_wheel, null);
        super.setView(myView);

        // option view
        optionWheelView = (WheelView) myView.findViewById(R.id.optionWheelView);
        optionWheelView.setVisibleItems(3);
        optionWheelView.setDrawShadows(false);
        optionWheelView.setWheelBackground(R.drawable.dialog_number_picker_background);
        optionWheelView.setWheelForeground(R.drawable.dialog_number_picker_foreground);
        optionWheelView.setViewAdapter(listAdapter);

        // Button OK
        super.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(optionWheelDialogListener != null) {
                            int currentIndex = optionWheelView.getCurrentItem();
                            // With an empty list there is nothing to report, so no callback fires,
                            // but the dialog still closes.
                            if(currentIndex < optionList.size()) {
                                optionWheelDialogListener.onOptionSelected(currentIndex);
                            }
                        }
                        OptionWheelDialog.this.dismiss();
                    }
                });

        // Button Cancel
        super.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button reports cancellation; it then closes the dialog the
                        // same way OK does.
                        if(optionWheelDialogListener != null) {
                            optionWheelDialogListener.onDialogCancelled();
                        }
                        OptionWheelDialog.this.dismiss();
                    }
                });
    }

    private class OptionWheelAdapter extends AbstractWheelTextAdapter {

        public OptionWheelAdapter(Context context) {
            super(context);
        }

        @Override
        public CharSequence getItemText(int index) {
            // Returns null for any index outside the list.
            if(index >=0 && index < getItemsCount()) {
                return optionList.get(index);
            }
            return null;
        }

        @Override
        public int getItemsCount() {
            return optionList.size();
        }

        @Override
        protected void configureTextView(TextView view) {
            // Keeps the base text styling and replaces only the typeface.
            super.configureTextView(view);
            view.setTypeface(FontUtil.getRegularTypeFace());
        }
    }
}
