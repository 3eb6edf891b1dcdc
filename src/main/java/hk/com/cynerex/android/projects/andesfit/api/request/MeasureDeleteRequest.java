/*
 * Lists measure ids to delete, on top of the inherited user, token and profile fields. The list is
 * null until it is set or appended to.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import java.util.ArrayList;
import java.util.List;

public class MeasureDeleteRequest extends BaseUserProfileLevelRequest {
    private List<Integer> measureIds;

    public MeasureDeleteRequest(int userId, String token, int userProfileId) {
        super(userId, token, userProfileId);
    }

    public List<Integer> getMeasureIds() {
        return measureIds;
    }

    public void setMeasureIds(List<Integer> measureIds) {
        this.measureIds = measureIds;
    }

    /**
     * Creates the list on first use. After setMeasureIds, appends go into the caller's list, and
     * duplicates are kept.
     */
    public void appendMeasureId(int measureId) {
        if (measureIds == null) {
            measureIds = new ArrayList<>();
        }
        this.measureIds.add(measureId);
    }
}
