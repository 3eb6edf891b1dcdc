/*
 * Base for screens that show a side sliding menu behind the content plus an action bar handled by
 * ActionBarHelper. onCreate applies the user's locale, builds the helper when an action bar
 * exists, installs the subclass's menu layout, configures the menu and broadcasts each time it
 * opens, and then hands the menu to the subclass through initSlidingMenuElement. Titles are routed
 * to the helper, the action-bar menu button toggles the menu, and the add-on button is forwarded
 * to a listener a fragment may install. The menu is closed on every pause.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;

public abstract class BaseSlidableActivity extends SlidingFragmentActivity implements
		ActionBarHelper.ActionBarEmbeddable, ActionBarHelper.ActionBarListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = BaseSlidableActivity.class.getSimpleName();

	/**
	 * Only a suffix: the broadcast action actually sent is the app package name followed by this
	 * string.
	 */
	public static final String BROADCAST_SLIDING_MENU_OPEN = "." + BaseSlidableActivity.class.getSimpleName()
			+ ".BROADCAST_SLIDING_MENU_OPEN";
	
	protected ActionBarHelper actionBarHelper;
	
	private SlidingMenu slidingMenu;
	
	/**
	 * Set by a fragment through setAddonButtonOnClickListener; onAddonButtonClicked forwards to
	 * it, and clicks are ignored while it is null.
	 */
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Applied before any layout or string is loaded here, and again in onResume, so a locale
		// changed on another screen shows up on return.
		AppSetting.getInstance().applyLocaleFromUserPreference(getResources());
		
		final ActionBar actionBar = getActionBar();
		// Without an action bar the helper stays null; setTitle and getActionBarTitle check for
		// that.
		if(actionBar != null){
			actionBarHelper = new ActionBarHelper(this, actionBar);
			actionBarHelper.setActionIcon(ActionBarHelper.VisibleActionBarIcon.SLIDING_MENU_ICON);
		}
		
		setBehindContentView(getSlidingMenuLayoutId());
		
		// customize the SlidingMenu
        slidingMenu = getSlidingMenu();
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
        // A scale of 0 keeps the behind view still while the content slides over it.
        slidingMenu.setBehindScrollScale(0);
        
        // Full-screen swipe opening is on by default; subclasses can turn it off with
        // setSlidingMenuTouchMode(false).
        setSlidingMenuTouchMode(true);
        
        // Every opening of the menu sends the package-prefixed BROADCAST_SLIDING_MENU_OPEN action
        // so other components can react.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				final Intent intent = new Intent();
				intent.setAction(MainApplication.getAppPackageName()
						+ BROADCAST_SLIDING_MENU_OPEN);
				sendBroadcast(intent);
			}
		});
        
        // Called last, so the subclass receives a menu whose content view, width and listeners are
        // already set.
        initSlidingMenuElement(slidingMenu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppSetting.getInstance().applyLocaleFromUserPreference(getResources());
	}
	
	
	/**
	 * Uses the menu stored in onCreate, so it must not be called before onCreate has run.
	 */
	public final void setSlidingMenuTouchMode(boolean enabled){
		if(enabled){
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}else{
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}
	
    @Override
    public void onPause() {
    	super.onPause();	
    	// Passing false closes the menu with animation; the screen never resumes with the menu
    	// left open.
    	hideSlidingMenu(false);	
    }
	
	@Override
	public final void setTitle(int resourceId) {
		setTitle(getString(resourceId));
	}

	@Override
	public final void setTitle(CharSequence title) {
		if(actionBarHelper != null){
			actionBarHelper.setTitle(title);
		}
	}

	@Override
	public final String getActionBarTitle() {
		if(actionBarHelper != null){
			return actionBarHelper.getTitle();
		}
		// Without an action bar the app name is reported as the title.
		return getString(R.string.app_name);
	}

	protected abstract void initSlidingMenuElement(SlidingMenu slidingMenu);
	protected abstract int getSlidingMenuLayoutId();
	
	/**
	 * Toggles only when the menu is showing, so this call can close the menu but never open it.
	 */
	protected final void hideSlidingMenu(boolean immediate){
    	if(slidingMenu.isMenuShowing()){
    		slidingMenu.toggle(immediate);
    	}
    }

	@Override
	public final void onToggleSlidingMenuButtonClicked() {
		// Delegates to the library toggle, which opens a closed menu and closes an open one.
		super.toggle();
	}


	@Override
	public void onAddonButtonClicked(View v) {
		if(addonButtonOnClickListenerForFragment!=null){
			addonButtonOnClickListenerForFragment.onClick(v);
		}
	}
}
