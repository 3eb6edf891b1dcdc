package hk.com.cynerex.android.projects.andesfit;

/**
 * Constants of the history graphs.
 */
public class GraphConstant {

	/**
	 * The top of the Y axis when there is no value to show.
	 */
	public static final float DEFAULT_GRAPH_GREATEST_Y = 10.0f;

	/**
	 * Rounds the largest value of a graph up to the top of its Y axis: the next multiple of a
	 * round step above the value, the step being half the value's power of ten, e.g. 132 gives
	 * 150, 98 gives 100, 7.2 gives 7.5. A value of 0 or less gives DEFAULT_GRAPH_GREATEST_Y.
	 */
	public static float evaluateGraphGreatestY(float maxY) {
		if (maxY <= 0) {
			return DEFAULT_GRAPH_GREATEST_Y;
		}
		// A value already on a step still moves up one, e.g. 100 gives step 50 and a top of 150,
		// not 100.
		double step = Math.pow(10, Math.floor(Math.log10(maxY))) / 2;
		return (float) ((Math.floor(maxY / step) + 1) * step);
	}
}
