package hk.com.cynerex.android.projects.andesfit.goal;

public class GoalDrawable {
        /**
         * Ordinal order matters if these values are used as drawable levels; reordering would
         * change which image is shown.
         */
        public static enum GoalRingDrawableLevel {
                /**
                 * Drawable level when goal is not achieved and there is no opposite trend
                 * from last performance.
                 */
                IN_PROGRESS,
                /**
                 * Drawable level when goal is not achieved and there is opposite trend
                 * from last performance.
                 */
                OPPOSITE_TREND,
                /**
                 * Drawable level when goal is not achieved and there is same trend
                 * from last performance.
                 */
                SAME_TREND,
                /**
                 * Drawable level when goal is achieved
                 */
                ACHIEVED
        }

        /**
         * Same as the ring levels: keep the order stable, DEFAULT first, if ordinals pick the
         * drawable.
         */
        public static enum GoalStatusCoverDrawableLevel {
                /**
                 * Default level
                 */
                DEFAULT,
                /**
                 * Drawable level when below goal
                 */
                BELOW_TARGET,
                /**
                 * Drawable level when over goal, e.g. weight goal is to reduce weight but current weight is higher
                 */
                OVER_TARGET,
                /**
                 * Drawable level when goal have already been set for long enough but not achieved
                 */
                CLOSED_UNACHIEVED,
                /**
                 * Drawable level when goal have already been set for long enough and achieved
                 */
                CLOSED_ACHIEVED
        }
}
