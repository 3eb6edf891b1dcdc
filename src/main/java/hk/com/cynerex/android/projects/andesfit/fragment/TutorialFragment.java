/*
 * Shows one tutorial image whose drawable resource id travels in the arguments bundle under a key
 * prefixed with the app package name. newInstance writes the id, onCreate reads it back, and
 * onViewCreated applies it to the image view that initUIElement looked up. A missing or zero id
 * leaves the image view as the layout defines it.
 */
package hk.com.cynerex.android.projects.andesfit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;

/**
 * A simple {@link Fragment} subclass.
 *  Users should use the {@link TutorialFragment#newInstance} factory method to create an instance of this fragment.
 *
 */
public class TutorialFragment extends Fragment {

	public static final String TAG = "TutorialFragment";
	
	/**
	 * Key suffix; the package name is prepended both when writing in newInstance and when reading
	 * in initFromBundle.
	 */
	private static final String EXTRA_TUTORAL_DRAWABLE_RES_ID
			= "." + "TutorialFragment" + ".EXTRA_TUTORAL_DRAWABLE_RES_ID";
	
	private ImageView tutorialImageView;
	
	/**
	 * Zero means no image is set.
	 */
	private int tutoralDrawableResId = 0;
	
	/**
	 * Factory method
	 * @return A new instance of fragment TutorialFragment.
	 */
	public static TutorialFragment newInstance(int drawableResId) {

		String packageName = MainApplication.getAppPackageName();
		
		Bundle b = new Bundle();
		b.putInt(packageName + EXTRA_TUTORAL_DRAWABLE_RES_ID, drawableResId);
		TutorialFragment fragment = new TutorialFragment();
		fragment.setArguments(b);
		return fragment;
	}

	public TutorialFragment() {
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads arguments only, which the framework restores when it recreates the fragment, so no
		// saved state is needed.
		initFromBundle(getArguments());
	}
	
	private void initFromBundle(Bundle inputBundle) {
		
		tutoralDrawableResId = 0;
		Bundle bundle = inputBundle;
		if (null != bundle) {
			String key = MainApplication.getAppPackageName() + EXTRA_TUTORAL_DRAWABLE_RES_ID;
			if (bundle.containsKey(key)) {
				tutoralDrawableResId = bundle.getInt(key);
			}
		}
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
		
		initUIElement(view);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Only positive ids are applied, which skips the zero default.
		if (tutoralDrawableResId > 0) {
			tutorialImageView.setImageResource(tutoralDrawableResId);
		}

	}
	
	private void initUIElement(View view) {
		
		tutorialImageView = (ImageView) view.findViewById(R.id.tutorialImageView);
		
	}

}
