/*
 * Adds no fields, so callers read only the inherited status, error code and reason.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

public class AddCheckpointResponse extends BaseResponse {

}
