// Replacement for the unserved SlidingMenu library: only the members this app calls.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose window content is a SlidingMenu: the behind (menu) view is set with
 * setBehindContentView and the above (content) view with setContentView, so findViewById reaches
 * both.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        super.setContentView(slidingMenu);
    }

    /**
     * Sets the content shown above the menu.
     */
    @Override
    public void setContentView(int layoutResID) {
        slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    /**
     * Sets the menu shown behind the content.
     */
    public void setBehindContentView(int layoutResID) {
        // Unlike the real activity, leaving this uncalled in onCreate raises no error.
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * Opens the menu when it is closed and closes it when it is open, animated.
     */
    public void toggle() {
        slidingMenu.toggle(true);
    }
}
