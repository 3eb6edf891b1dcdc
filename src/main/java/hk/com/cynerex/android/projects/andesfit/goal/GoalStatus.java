package hk.com.cynerex.android.projects.andesfit.goal;

/**
 * Status of users' body compositions with respect to the goal status.
 */
public enum GoalStatus {
        /**
         * Goal / goal status is not supported (e.g. user do not perform any measurement)
         */
        UNSUPPORTED,
        /**
         * Goal is achieved.
         */
        STATUS_ACHIEVED,
        /**
         * Goal is not achieved and measured parameters lower than that of intended.
         */
        STATUS_BELOW_TARGET,
        /**
         * Goal is not achieved but no extremes of measured parameters.
         */
        STATUS_NORMAL,
        /**
         * Goal is not achieved and measured parameters greater than that of intended.
         */
        STATUS_OVER_TARGET
}
