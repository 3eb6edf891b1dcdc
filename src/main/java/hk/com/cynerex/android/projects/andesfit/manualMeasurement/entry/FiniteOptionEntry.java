/*
 * Models a row whose value is one choice from a list of strings. The row shows the chosen string,
 * and a click loads the list and current index into the option wheel dialog given to the
 * constructor, then shows it. setOptionList must be called before getItemText or onClick.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry;

import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;

import java.util.List;

public class FiniteOptionEntry extends BaseEntry {
    private static final String TAG = FiniteOptionEntry.class.getSimpleName();

    private List<String> optionList;
    private int selectedIndex;

    private OptionWheelDialog optionWheelDialog;

    public FiniteOptionEntry(OptionWheelDialog optionWheelDialog) {
        this.optionWheelDialog = optionWheelDialog;
    }

    @Override
    public CharSequence getItemText() {
        // An index outside the list, such as -1, gives null display text instead of throwing.
        if (selectedIndex >= 0 && selectedIndex < optionList.size()) {
            return optionList.get(selectedIndex);
        }
        return null;
    }

    @Override
    public void onClick() {
        optionWheelDialog.setOptionList(optionList);
        optionWheelDialog.setSelectedIndex(selectedIndex);
        optionWheelDialog.show();
    }

    public void setOptionList(List<String> optionList) {
        this.optionList = optionList;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
