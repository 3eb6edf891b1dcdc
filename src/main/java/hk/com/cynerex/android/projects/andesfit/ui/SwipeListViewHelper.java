package hk.com.cynerex.android.projects.andesfit.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.fortysevendeg.swipelistview.SwipeListView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;

/**
 * 
 * This is the helper class for make device independent for menu item push out location
 * 
 *
 */
public class SwipeListViewHelper {
	
    public static SwipeListViewHelper instance;
    
    private static final String TAG = "SwipeListViewHelper";
    
    private float measureHistoryRowOffsetRight = 0;
    private float userProfileRowOffsetRight = 0;
    
    /**
     * Lazy singleton with no locking; intended to be called from the UI thread only.
     */
    public static SwipeListViewHelper getInstance() {
    	if (instance == null){
    		instance = new SwipeListViewHelper();
    	}
    	
    	return instance;
    }
    
    /**
     * Offsets are read once in pixels from the application context, so a later change in density
     * or configuration is not picked up.
     */
    private SwipeListViewHelper() {
    	Context appContext = MainApplication.getAppContext();
    	
        measureHistoryRowOffsetRight = appContext.getResources().getDimension(R.dimen.measure_history_row_back_view_button_width);
        // The user profile back view holds two buttons, hence twice the button width.
        userProfileRowOffsetRight = appContext.getResources().getDimension(R.dimen.user_profile_row_back_view_button_width) * 2;
    }
    
    /**
     * call this method to adjust the offset of the listView
     * @param windowManager
     * @param listView
     */
    public void adjustSwipeListViewForMeasureHistoryRow(WindowManager windowManager, SwipeListView listView){
    	Display display = windowManager.getDefaultDisplay();     
    	Point size = new Point();
    	display.getSize(size);
    	// Left offset is screen width minus the revealed back view width, so a swipe opens the row
    	// just far enough to show its buttons. With a 1080px screen and a 200px button, the offset
    	// is 880.
    	listView.setOffsetLeft(size.x - measureHistoryRowOffsetRight);
    }
    
    /**
     * call this method to adjust the offset of the listView
     * @param windowManager
     * @param listView
     */
    public void adjustSwipeListViewForGoalHistoryRow(WindowManager windowManager, SwipeListView listView) {
    	// Goal history rows show two buttons (share, delete) of the measure history button width.
    	Display display = windowManager.getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	listView.setOffsetLeft(size.x - measureHistoryRowOffsetRight * 2);
    }    
    
    /**
     * call this method to adjust the offset of the listView
     * @param windowManager
     * @param listView
     */
    public void adjustSwipeListViewForUserProfileRow(WindowManager windowManager, SwipeListView listView){
    	Display display = windowManager.getDefaultDisplay();     
    	Point size = new Point();
    	display.getSize(size);
    	listView.setOffsetLeft(size.x - userProfileRowOffsetRight);
    }
}
