/*
 * Shows a terms and conditions screen from its own layout, opened by the terms link on the sign-up
 * screen. The close button finishes the activity and returns to whichever screen started it.
 */
package hk.com.cynerex.android.projects.andesfit.activity.signin;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseUnslidableActivity;

public class TermsAndConditionActivity extends BaseUnslidableActivity {
    
    private final String TAG = "TermsAndConditionActivity";
    
    private ImageButton closeButton;
    
    private TextView titleTextView, contenTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Initialize UI elements
        initUIElement();
    }
    
    private void initUIElement() {
        setContentView(R.layout.activity_terms_and_condition);
        
        closeButton = (ImageButton) findViewById(R.id.tcCloseButton);
        titleTextView = (TextView) findViewById(R.id.tcTitleTextView);
        contenTextView = (TextView) findViewById(R.id.tcContentTextView);
        
        // No result is set before finishing, which fits a caller that launched this screen with
        // startActivity and expects nothing back.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
