/*
 * Adds paging fields to the inherited user, token and profile fields. limit defaults to PAGE_SIZE,
 * and lastId stays null until it is set.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public class GoalListRequest extends BaseUserProfileLevelRequest {
    public static final int PAGE_SIZE = 20;

    private Integer limit;
    private Integer lastId;

    public GoalListRequest(int userId, String token, int userProfileId) {
        super(userId, token, userProfileId);
        // Every new request starts with a limit of 20; calling setLimit(null) clears it.
        this.limit = PAGE_SIZE;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getLastId() {
        return lastId;
    }

    public void setLastId(Integer lastId) {
        this.lastId = lastId;
    }
}
