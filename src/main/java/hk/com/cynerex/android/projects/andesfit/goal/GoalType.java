package hk.com.cynerex.android.projects.andesfit.goal;

/**
 * Type of the goal that user set
 */
public enum GoalType {
        /**
         * Goal to increase weight
         */
        WEIGHT_GAIN,
        /**
         * Goal to reduce weight
         */
        WEIGHT_LOSS,
        /**
         * Goal to increase chest circumference
         */
        CHEST_GAIN,
        /**
         * Goal to reduce chest circumference
         */
        CHEST_LOSS,
        /**
         * Goal to increase waist circumference
         */
        WAIST_GAIN,
        /**
         * Goal to reduce waist circumference
         */
        WAIST_LOSS,
        /**
         * Goal to increase hip circumference
         */
        HIP_GAIN,
        /**
         * Goal to reduce hip circumference
         */
        HIP_LOSS
}
