/*
 * Builds a custom action bar and lets the attached Activity react to its buttons. The constructor
 * swaps in the view_action_bar layout and then caches its child views in fields. Clicks on the
 * sliding-menu toggle and on either addon button go to the Activity through ActionBarListener,
 * while the back button calls the Activity's own onBackPressed. The public setters only change the
 * cached views' text, visibility or width, so they must be called after construction. The Activity
 * passed in must implement ActionBarListener.
 */
package hk.com.cynerex.android.projects.andesfit.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

/**
 * This class handles ActionBar visual elements. Non of the elements contains logic. When the ActionBar element is clicked, the affected Activity will be notified.
 * - This class ONLY CARES about the View showing on the ActionBar, but nothing else (e.g. behaviour)
 */
public class ActionBarHelper{
    
    private static final String TAG = "ActionBarHelper";
    
    // ////////////////////////
    // Inner Classes
    //////////////////////////
    
    public static interface ActionBarEmbeddable{
        /**
         * To get the ActionBarHelper instance
         * @return
         */
        public ActionBarHelper getActionBarHelper();
        
        /**
         * To provide the title description on the ActionBar
         * @return
         */
        public String getActionBarTitle();
        
        /**
         * To set the callback when the optionalAdon button is clicked
         */
        public void setAddonButtonOnClickListener(OnClickListener listener);
    }
    
    // to handle when the addon button on ActionBar is clicked by the owner Activity
    public static interface ActionBarListener{
        /**
         * Called only from the click listener of toggleSlidingMenuButton.
         */
        public void onToggleSlidingMenuButtonClicked();
        
        /**
         * Receives the clicked view itself, the addonImageButton or the addonTextButton, whichever
         * one is showing at the time.
         */
        public void onAddonButtonClicked(View anchorView);
    }
    
    /**
     * Chooses which left-side button setActionIcon shows; no value makes both the toggle and the
     * back button visible.
     */
    public static enum VisibleActionBarIcon{
        SLIDING_MENU_ICON,
        BACK_ICON,
        NONE;
    }
    
    // ////////////////////////
    // Member Variables
    //////////////////////////
    
    private Activity attachedActivity;
    /**
     * Holds the same object as attachedActivity, cast once in the constructor so the click
     * handlers can call it directly.
     */
    private ActionBarListener actionBarListener;
    private ActionBar actionBar;
    /**
     * The left and right layouts are always given the same width together in adjustSideLayout.
     */
    private RelativeLayout leftAddonLayout;
    private RelativeLayout rightAddonLayout;
    private ImageButton toggleSlidingMenuButton;
    private ImageButton backButton;
    private TextView titleView;
    /**
     * At most one of the two addon views is visible; both start hidden.
     */
    private ImageButton addonImageButton;
    private TextView addonTextButton;
    
    // ////////////////////////
    // Methods
    // ////////////////////////    
    public ActionBarHelper(Activity activity, ActionBar actionBar){
        this.attachedActivity = activity;
        this.actionBar = actionBar;
        
        // The cast checks the Activity at construction and fails with a message naming it, instead
        // of failing on the first click.
        try{
            this.actionBarListener = (ActionBarListener)activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement " + ActionBarListener.class.getSimpleName()); 
        }
        
        // The built-in logo, home, up arrow and title are switched off so that only the custom
        // view below shows.
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view must be set before initActionBarElement, because getCustomView returns
        // the layout inflated here.
        actionBar.setCustomView(R.layout.view_action_bar);
        initActionBarElement(actionBar.getCustomView());
    }
    
    /**
     * Each id must exist in view_action_bar; a missing id leaves its field null and the
     * setOnClickListener call below fails.
     */
    private final void initActionBarElement(View customActionBararView){
        this.leftAddonLayout = (RelativeLayout) customActionBararView.findViewById(R.id.leftAddonLayout);
        this.rightAddonLayout = (RelativeLayout) customActionBararView.findViewById(R.id.rightAddonLayout);
        this.toggleSlidingMenuButton = (ImageButton) customActionBararView.findViewById(R.id.toggleSlidingMenuButton);
        this.backButton = (ImageButton) customActionBararView.findViewById(R.id.backButton);
        this.titleView = (TextView) customActionBararView.findViewById(R.id.titleView);
        this.addonImageButton = (ImageButton) customActionBararView.findViewById(R.id.addonImageButton);
        this.addonTextButton = (TextView) customActionBararView.findViewById(R.id.addonTextButton);
        
        toggleSlidingMenuButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                actionBarListener.onToggleSlidingMenuButtonClicked();
            }
        });
        
        titleView.setTypeface(FontUtil.getActionBarTitleTypeFace());
        
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does not go through ActionBarListener; it uses the Activity's normal back
                // handling.
                attachedActivity.onBackPressed();
            }
        });
        
        // Stays hidden until enableImageAddonButton is called.
        addonImageButton.setVisibility(View.GONE);
        addonImageButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                actionBarListener.onAddonButtonClicked(v);
            }
        });
        
        // Stays hidden until enableTextAddonButton is called.
        addonTextButton.setVisibility(View.GONE);
        addonTextButton.setTypeface(FontUtil.getRegularTypeFace());
        addonTextButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                actionBarListener.onAddonButtonClicked(v);
            }
        });
    }
        
    public void showActionBar(){
        actionBar.show();
    }
    
    public void hideActionBar(){
        actionBar.hide();
    }
    
    public void setTitle(CharSequence title){
        titleView.setText(title);
    }
    
    public String getTitle() {
    	return (String) titleView.getText();
    }
    
    /**
     * A null argument throws NullPointerException at the switch; NONE and any unlisted value hide
     * both buttons.
     */
    public void setActionIcon(VisibleActionBarIcon iconToShow){
        switch(iconToShow){
            case SLIDING_MENU_ICON:
                toggleSlidingMenuButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                break;
            case BACK_ICON:
                toggleSlidingMenuButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                break;
            case NONE:
            default:
                toggleSlidingMenuButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                break;
        }
    }
    
    public void hideAddonButtons(){
        addonTextButton.setVisibility(View.GONE);
        addonImageButton.setVisibility(View.GONE);
    }
    
    /**
     * Shows the text button, hides the image button, and widens both side layouts to the
     * text-addon width.
     */
    public void enableTextAddonButton(String textLabel){
    	addonTextButton.setText(textLabel);
    	addonTextButton.setVisibility(View.VISIBLE);
        addonImageButton.setVisibility(View.GONE);
        
        adjustSideLayout(R.dimen.actionbar_addon_layout_width_with_text_addon);
    }
    
    /**
     * Shows the image button, hides the text button, and sets both side layouts back to the
     * default width.
     */
    public void enableImageAddonButton(int iconResId){
    	addonImageButton.setVisibility(View.VISIBLE);
    	addonImageButton.setImageResource(iconResId);
        addonTextButton.setVisibility(View.GONE);
        
        adjustSideLayout(R.dimen.actionbar_addon_layout_width_default);
    }
    
    /**
     * Both side layouts get the same width. Their layout params must be LinearLayout.LayoutParams,
     * or the cast throws. getDimension returns float pixels and the int cast truncates them, so
     * 96.75 becomes 96.
     */
    private void adjustSideLayout(int dimenId){
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) leftAddonLayout.getLayoutParams();
        layoutParam.width = (int)attachedActivity.getResources().getDimension(dimenId);
        leftAddonLayout.setLayoutParams(layoutParam);
        
        layoutParam = (LinearLayout.LayoutParams) rightAddonLayout.getLayoutParams();
        layoutParam.width = (int)attachedActivity.getResources().getDimension(dimenId);
        rightAddonLayout.setLayoutParams(layoutParam);
    }
}
