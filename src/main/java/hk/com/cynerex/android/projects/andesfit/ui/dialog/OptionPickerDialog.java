/*
 * Shows a list of text options in a dialog built from a custom layout, and styles the rows, title
 * and buttons with app fonts. The constructor creates the adapter and inflates the view straight
 * away, so setItems can be called before or after the dialog is shown. A tap on a row passes the
 * row position to the listener given to setItems, if there is one, and then dismisses the dialog
 * either way. Fonts are applied in onStart, on the first start only.
 */
package hk.com.cynerex.android.projects.andesfit.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

import java.util.List;

public class OptionPickerDialog extends AlertDialog {

    private static final String TAG = OptionPickerDialog.class.getSimpleName();

    /**
     * The dialog owns this adapter; setItems is the only public way to refill it.
     */
    private OptionPickerAdapter listAdapter;
    private ListView optionListView;
    /**
     * Holds the listener passed to setItems; while it is null, a tap only closes the dialog.
     */
    private DialogInterface.OnClickListener onItemClickListener;

    private Context context;
    /**
     * Set after the first onStart so later shows skip re-styling views that already carry the
     * fonts.
     */
    private boolean appliedAppTypeFace = false;

    public OptionPickerDialog(Context context) {
        super(context);
        this.context = context;
        listAdapter = new OptionPickerAdapter(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflater.inflate(R.layout.dialog_option_picker, null);
        super.setView(myView);

        // option list view
        optionListView = (ListView) myView.findViewById(R.id.optionListView);
        optionListView.setAdapter(listAdapter);
        optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are zero-based, so tapping the third row calls onClick(this, 2).
                if(onItemClickListener != null) {
                    setOnItemClick(position);
                }
                // This runs whether or not a listener is set, so every tap closes the dialog.
                OptionPickerDialog.this.dismiss();
            }
        });
    }

    /**
     * Replaces the previous items and listener outright; an empty array leaves an empty list in a
     * dialog that can still be shown.
     */
    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        onItemClickListener = listener;
        listAdapter.clear();
        listAdapter.addAll(items);
        listAdapter.notifyDataSetChanged();
    }

    private void setOnItemClick(int which) {
        // Passes this dialog as the DialogInterface so the listener can act on it.
        onItemClickListener.onClick(this, which);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!appliedAppTypeFace) {
            // Title font
            int alertTitleId = getContext().getResources().getIdentifier("alertTitle", "id", "android");
            if (alertTitleId > 0) {
                View tv = this.findViewById(alertTitleId);
                if (tv != null && tv instanceof TextView) {
                    ((TextView) tv).setTypeface(FontUtil.getRegularTypeFace());
                }
            }

            // Button font
            Button positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
            if(positiveButton != null) {
                positiveButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            Button neutralButton = this.getButton(DialogInterface.BUTTON_NEUTRAL);
            if(neutralButton != null) {
                neutralButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            Button negativeButton = this.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(negativeButton != null) {
                negativeButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            appliedAppTypeFace = true;
        }
    }

    private class OptionPickerAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        public OptionPickerAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public OptionPickerAdapter(Context context, List<String> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Converts each CharSequence to a String because the adapter holds Strings, so any text
         * styling spans on the items are dropped.
         */
        public void addAll(CharSequence... items) {
            for(CharSequence item : items) {
                add(item.toString());
            }
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent) {
            View rowView = cellView;
            TextView listItem;
            // The typeface is set only on newly inflated rows; recycled rows already carry it, so
            // only their text is updated below.
            if (rowView == null) {
                // Get a new instance of the row child view
                listItem = (TextView)inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                listItem.setTypeface(FontUtil.getNumericTypeFace());
            }
            else {
                // Reuse the old recycled view
                listItem = (TextView)rowView;
            }

            listItem.setText(getItem(position));
            return listItem;
        }
    }
}
