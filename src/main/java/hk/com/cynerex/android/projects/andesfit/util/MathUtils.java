/*
 * Compares floats with a fixed absolute tolerance instead of exact equality.
 */
package hk.com.cynerex.android.projects.andesfit.util;

/*
 * Misc math utils
 */
public class MathUtils {
	
	private static final String TAG = MathUtils.class.getSimpleName();
	private static final float EPSILON = 0.0001f;

	public static int compareFloat(float f1, float f2)
	{
		float diff = f1 - f2;
		
		// Differences under 0.0001, such as 1.00005 versus 1.0, count as equal.
		if ( Math.abs(diff) < EPSILON )
		{
			return 0;
		}
		
		return (diff < 0) ? -1 : 1;
	}	
}
