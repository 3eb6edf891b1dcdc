/*
 * Static checks on the previous user kept by LatestUser: one tells a registered user from the demo
 * account, and one matches typed credentials against the stored ones.
 */
package hk.com.cynerex.android.projects.andesfit.setting;

import android.text.TextUtils;

public class Authenticator {

	private static final String TAG = Authenticator.class.getSimpleName();
	
	/** is the previous user part of the registered user */
	public static boolean isPreviousUserReal(){
		int userId = LatestUser.getInstance().getUserId();
		return userId > 0 && userId != AuthenticatedUser.DEMO_USER_ID; 
	}
	
	public static String getPreviousUserEmail(){
		String previousUser = LatestUser.getInstance().getUserEmail();
		return TextUtils.isEmpty(previousUser) ? "" : previousUser;
	}
	
	public static boolean verifyPreviousUser(String inputEmail, String inputHashedPassword){
		// Both inputs must be non-empty and exactly equal the stored email and hashed password, so
		// any difference in letter case fails.
		return !TextUtils.isEmpty(inputEmail) && !TextUtils.isEmpty(inputHashedPassword) && 
				inputEmail.equals(LatestUser.getInstance().getUserEmail()) && 
				inputHashedPassword.equals(LatestUser.getInstance().getUserHashedPassword());
	}
}
