/*
 * Adds the id of the created goal; it stays 0 if the reply omits it.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

public class GoalAddResponse extends BaseResponse {

    private int goalId;

    public int getGoalId() {
        return goalId;
    }

}
