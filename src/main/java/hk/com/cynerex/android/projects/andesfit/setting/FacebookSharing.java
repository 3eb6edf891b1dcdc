package hk.com.cynerex.android.projects.andesfit.setting;

/**
 * Declares no members.
 */
public class FacebookSharing {
}
