/*
 * Adds the ids assigned to newly created measures; the list is null when the reply omits it.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

import java.util.List;

public class MeasureCreateResponse extends BaseResponse {

    private static final String TAG = MeasureCreateResponse.class.getSimpleName();

    private List<Integer> createdMeasureIds;

    public List<Integer> getCreatedMeasureIds() {
        return createdMeasureIds;
    }
}
