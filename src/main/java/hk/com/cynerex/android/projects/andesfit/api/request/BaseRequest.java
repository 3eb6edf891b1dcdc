/*
 * Empty abstract base type that several request classes here extend; it holds no state.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public abstract class BaseRequest {
}
