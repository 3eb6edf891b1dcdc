/*
 * Base for screens without a sliding menu that still use the shared ActionBarHelper title and
 * add-on button handling. onCreate applies the user's locale and builds the helper with no action
 * icon when an action bar exists. Titles go to the helper, back finishes the screen, and add-on
 * clicks are forwarded to a listener a fragment may install.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;

public abstract class BaseUnslidableActivity extends FragmentActivity implements ActionBarHelper.ActionBarEmbeddable, ActionBarHelper.ActionBarListener{

	@SuppressWarnings("unused")
	private static final String TAG = BaseUnslidableActivity.class.getSimpleName();
	
	protected ActionBarHelper actionBarHelper;
	private View.OnClickListener addonButtonOnClickListenerForFragment;
	
	@Override
	public ActionBarHelper getActionBarHelper() {
		return actionBarHelper;
	}

	@Override
	public void setAddonButtonOnClickListener(View.OnClickListener listener) {
		addonButtonOnClickListenerForFragment=listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Applied before the action bar and any strings are set up, so they use the user's chosen
		// language.
		AppSetting.getInstance().applyLocaleFromUserPreference(getResources());
		
		final ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBarHelper = new ActionBarHelper(this, actionBar);
			// The icon is NONE because this screen has no sliding menu to toggle.
			actionBarHelper.setActionIcon(ActionBarHelper.VisibleActionBarIcon.NONE);
		}
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}
	
	
	@Override
	public final void setTitle(int resourceId) {
		setTitle(getString(resourceId));
	}

	@Override
	public final void setTitle(CharSequence title) {
		if(actionBarHelper != null){
			// With no action bar the helper is null and the title is dropped.
			actionBarHelper.setTitle(title);
		}
	}

	@Override
	public final String getActionBarTitle() {
		if(actionBarHelper != null){
			return actionBarHelper.getTitle();
		}
		return getString(R.string.app_name);
	}


	@Override
	public final void onToggleSlidingMenuButtonClicked() {
		
	}


	@Override
	public void onAddonButtonClicked(View v) {
		// Clicks are ignored until a fragment installs a listener.
		if(addonButtonOnClickListenerForFragment!=null){
			addonButtonOnClickListenerForFragment.onClick(v);
		}
	}
}
