package hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry;

/**
 * One row of the manual measurement list: a label, the text of its current value, and what a tap
 * on the row does.
 */
public abstract class BaseEntry {
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * CharSequence so the value text may carry styling spans.
     */
    public abstract CharSequence getItemText();

    public abstract void onClick();
}
