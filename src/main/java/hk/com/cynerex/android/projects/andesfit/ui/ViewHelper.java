/*
 * Fills an ImageView with a user's profile picture. The picture comes from the first source that
 * is available: a base64-encoded image stored on the profile, then a URL loaded through Universal
 * Image Loader, then a male or female placeholder. The large and small variants differ in their
 * placeholder drawables and loader call, and only the large one handles a null user.
 */
package hk.com.cynerex.android.projects.andesfit.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;

/**
 * This class helps the activity to manipulate an UI component 
 * 
 */
public class ViewHelper {

	
	/**
	 * A null user shows the male large placeholder and returns at once.
	 */
	public static void fillLargeProfilePic(UserProfile user, final ImageView imageView) {
		if (user == null){
			imageView.setImageResource(R.drawable.user_management_profile_avator_placeholder_male_large);
			return;
		} else if (!TextUtils.isEmpty(user.getProfilePicEncoded())){
			// The encoded image is decoded on the calling thread, before any URL is checked.
			imageView.setImageBitmap(AppUtil.base64decodeImage(user.getProfilePicEncoded()));
		} else if (!TextUtils.isEmpty(user.getProfilePicUrl())){
			// Copied into a final local so the anonymous listener can read it later.
			final boolean isMale = user.isMale();
			
        	ImageLoader imageLoder = ImageLoader.getInstance();
        	// loadImage is not given the ImageView, so the bitmap reaches it only through
        	// onLoadingComplete below.
        	imageLoder.loadImage(user.getProfilePicUrl(), new ImageLoadingListener(){

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					fillLargeProfilePicPlaceholder(imageView, isMale);
				}

				// A failed load leaves the view as it was, which is the placeholder set in
				// onLoadingStarted.
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					imageView.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
        		
        	});
		} else {
			fillLargeProfilePicPlaceholder(imageView, user.isMale());
		}
	}
	
	private static void fillLargeProfilePicPlaceholder(ImageView imageView, boolean isMale){
		if (isMale){
    		imageView.setImageResource(R.drawable.user_management_profile_avator_placeholder_male_large);
    	} else {
    		imageView.setImageResource(R.drawable.user_management_profile_avator_placeholder_female_large);
    	}
	}
	
	/**
	 * The user must not be null, because its getters are called with no null check.
	 */
	public static void fillSmallProfilePic(UserProfile user, final ImageView imageView) {
		if (!TextUtils.isEmpty(user.getProfilePicEncoded())){
			imageView.setImageBitmap(AppUtil.base64decodeImage(user.getProfilePicEncoded()));
		} else if (!TextUtils.isEmpty(user.getProfilePicUrl())){
			final boolean isMale = user.isMale();
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			// displayImage is given the ImageView, and the listener also sets the loaded bitmap on
			// completion.
			imageLoader.displayImage(user.getProfilePicUrl(), imageView, new ImageLoadingListener(){

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// The placeholder shows while the URL is loading and stays there if the load
					// fails.
					fillSmallProfilePicPlaceholder(imageView, isMale);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					imageView.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
        		
        	});
		} else {
			fillSmallProfilePicPlaceholder(imageView, user.isMale());
		}
	}
	
	private static void fillSmallProfilePicPlaceholder(ImageView imageView, boolean isMale){
		if (isMale){
			imageView.setImageResource(R.drawable.user_management_profile_avator_placeholder_male_small);
    	} else {
    		imageView.setImageResource(R.drawable.user_management_profile_avator_placeholder_female_small);
    	}
	}
}
