package hk.com.cynerex.android.projects.andesfit.util;

/**
 * Keeps a running mean of the items added since the last reset.
 */
public class AverageEvaluator {

    private static final String TAG = AverageEvaluator.class.getSimpleName();

    private float sum = 0f;
    private int count = 0;

    public void addItem(float item) {
        sum += item;
        count++;
    }

    public int getCount() {
        return count;
    }

    /**
     * @return The mean of the items, or 0 when there is none.
     */
    public float getAverage() {
        // 0, not NaN, when nothing was added; 3, 4 and 5 give 4.
        return count > 0 ? sum / count : 0f;
    }

    public void reset() {
        sum = 0f;
        count = 0;
    }
}
