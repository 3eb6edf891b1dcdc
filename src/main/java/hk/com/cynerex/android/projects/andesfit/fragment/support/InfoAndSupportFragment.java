/*
 * A settings screen that lists app info rows and wires each one to an action: metric-unit
 * preferences, language switching, support email, website, terms and conditions, and Google Fit
 * data forwarding. The version row is filled from the package info. The flow runs in lifecycle
 * order: onCreateView builds the rows and the language wheel dialog, then onResume reads the
 * current locale into selectedLanguage and calls refreshView to fill the language and Google Fit
 * rows. Choosing a language goes through the wheel dialog to selectLanguage, which hands a Locale
 * to the host MainActivity. The Google Fit state is read from and written to the AuthenticatedUser
 * singleton.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.MetricUnitPreferenceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.serviceConnection.ConnectGoogleFitActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TermsAndConditionActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;
import hk.com.cynerex.android.projects.andesfit.view.row.SimpleSettingRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InfoAndSupportFragment extends Fragment {
	
	public static final String TAG = "InfoAndSupportFragment";
	
	/**
	 * Marks the ConnectGoogleFitActivity launch so that onActivityResult knows to re-read the
	 * Google Fit state.
	 */
	private static final int REQUEST_CODE_CONNECT_GOOGLE_FIT = 1000;

	private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
	
	private SimpleSettingRow versionNumberSettingRow;

	private SimpleSettingRow metricUnitSettingRow;
	
	private SimpleSettingRow supportContactSettingRow;
	
	private SimpleSettingRow websiteSettingRow;
	
	private SimpleSettingRow languageSettingRow;
	/**
	 * Set by determineLanguage on every resume and by selectLanguage on a wheel pick; its ordinal
	 * is both the wheel index and the index of the row's label.
	 */
	private SupportedLanguage selectedLanguage;
	/**
	 * Created once per view in initUIElement; its options are in SupportedLanguage order, so
	 * refreshView and the row click can index it by ordinal.
	 */
	private OptionWheelDialog languageOptionWheelDialog;

	private SimpleSettingRow tcSettingRow;
	private SimpleSettingRow googleFitSettingRow;
	
	public InfoAndSupportFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ActionBarEmbeddable; otherwise attaching fails with
			// a ClassCastException that names the host.
			actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " 
					+ ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_info_and_support, container, false);
		
		initUIElement(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			// Shows the installed versionName. If the package lookup fails, the stack trace is
			// printed and the version row keeps its layout default.
			PackageManager manager = getActivity().getPackageManager();
	        PackageInfo info = manager.getPackageInfo(
	        		getActivity().getPackageName(), 0);
			String version = info.versionName;
			versionNumberSettingRow.setValueViewText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.info_and_support_module_title);
		actionBarEmbeddable.getActionBarHelper().hideAddonButtons();
		// This must run before refreshView, which reads selectedLanguage.ordinal() and would fail
		// if the field were still null.
		determineLanguage();
		refreshView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Google Fit request is handled, and the result code is ignored: the row simply
		// shows whatever AuthenticatedUser now reports.
		switch (requestCode) {
		case REQUEST_CODE_CONNECT_GOOGLE_FIT: {
			refreshView();
			break;
		}
		}
	}
	
	/**
	 * Maps the configuration locale to a SupportedLanguage. For example, zh_HK or zh_TW gives
	 * TraditionalChinese, while zh_CN or a bare zh gives SimplifiedChinese. Any other language,
	 * such as fr_FR, falls through to English.
	 */
	private void determineLanguage() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage().toLowerCase(Locale.US);
		String country = locale.getCountry().toUpperCase(Locale.US);
		selectedLanguage = null;
		
		if ("zh".equals(language)) {
			if ("HK".equals(country) || "TW".equals(country)) {
				// traditional chinese
				selectedLanguage = SupportedLanguage.TraditionalChinese;
			} else {
				selectedLanguage = SupportedLanguage.SimplifiedChinese;
			}
		}
		
		if (selectedLanguage == null) {
			selectedLanguage = SupportedLanguage.English;
		}
	}
	
	/**
	 * The index comes from the wheel dialog and is read as a SupportedLanguage ordinal; an index
	 * outside the enum falls back to English.
	 */
	private void selectLanguage(int index) {
		try {
			selectedLanguage = SupportedLanguage.values()[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			selectedLanguage = SupportedLanguage.English;
		}
		
		switch (selectedLanguage) {
		case TraditionalChinese: {
			// For Traditional Chinese, the default locale's country is kept when it is HK or TW;
			// otherwise Locale.TRADITIONAL_CHINESE is used. Note that this checks
			// Locale.getDefault(), not the configuration locale that determineLanguage reads.
			String defaultCountry = Locale.getDefault().getCountry();
			Locale locale;
			if ("HK".equals(defaultCountry) || "TW".equals(defaultCountry)) {
				locale = new Locale("zh", Locale.getDefault().getCountry());
			} else {
				locale = Locale.TRADITIONAL_CHINESE;
			}
			((MainActivity)getActivity()).setLocale(locale);
			break;
		}
		case SimplifiedChinese: {
			((MainActivity)getActivity()).setLocale(Locale.SIMPLIFIED_CHINESE);
			break;
		}
		// English keeps the default locale's country, so a default of en_GB or de_DE gives en_GB
		// or en_DE.
		default: {
			((MainActivity)getActivity()).setLocale(new Locale("en", Locale.getDefault().getCountry()));
			break;
		}
		}
	}

	private void refreshView() {
		// The label is looked up by ordinal, which works only because initUIElement adds the
		// options in SupportedLanguage.values() order.
		languageSettingRow.setValueViewText(languageOptionWheelDialog.getOption(selectedLanguage.ordinal()));
		// When data is already forwarded, the row shows "connected" without an arrow; otherwise it
		// shows the arrow, inviting the user to connect.
		if (AuthenticatedUser.getInstance().isForwardDataToGoogleFitEnabled()) {
			googleFitSettingRow.setArrowVisible(false);
			googleFitSettingRow.setValueViewText(getString(R.string.service_connection_status_connected));
		} else {
			googleFitSettingRow.setArrowVisible(true);
			googleFitSettingRow.setValueViewText(getString(R.string.service_connection_status_unconnected));
		}
	}
	
	private void initUIElement(View rootView) {
		metricUnitSettingRow = (SimpleSettingRow) rootView.findViewById(R.id.metricUnitSettingRow);
		languageSettingRow = (SimpleSettingRow) rootView.findViewById(R.id.languageSettingRow);
		supportContactSettingRow = (SimpleSettingRow) rootView.findViewById(R.id.supportContactSettingRow);
		websiteSettingRow = (SimpleSettingRow) rootView.findViewById(R.id.websiteSettingRow);
		versionNumberSettingRow = (SimpleSettingRow) rootView.findViewById(R.id.versionNumberSettingRow);
		tcSettingRow = (SimpleSettingRow) rootView.findViewById(R.id.tcSettingRow);
		googleFitSettingRow = (SimpleSettingRow) rootView.findViewById(R.id.googleFitSettingRow);
		
		metricUnitSettingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), MetricUnitPreferenceActivity.class);
				startActivity(intent);
			}
		});
		
		// Language
        List<String> languageSelection = new ArrayList<String>();
        // Builds one label per enum constant in declaration order, so wheel index i always means
        // SupportedLanguage.values()[i].
        for (SupportedLanguage supportedLanguage : SupportedLanguage.values()) {
            switch (supportedLanguage) {
            case TraditionalChinese: {
            	languageSelection.add(getString(R.string.supported_languages_zh_traditional));
            	break;
            }
            case SimplifiedChinese: {
            	languageSelection.add(getString(R.string.supported_languages_zh_simplified));
            	break;
            }
            default: {
            	languageSelection.add(getString(R.string.supported_languages_en));
            	break;
            }
            }
        }
        languageOptionWheelDialog = new OptionWheelDialog(getActivity());
        languageOptionWheelDialog.setTitle(R.string.info_and_support_switch_language_dialog_title);
        languageOptionWheelDialog.setOptionList(languageSelection);
        languageOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int selectedIndex) {
                selectLanguage(selectedIndex);
            }
        });
        languageSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pre-selects the current language so the wheel opens on it instead of on the
                // first option.
                languageOptionWheelDialog.setSelectedIndex(selectedLanguage.ordinal());
                languageOptionWheelDialog.show();
            }
        });
			
		supportContactSettingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_SENDTO with a mailto URI opens only email clients, addressed to the
				// support contact; the chooser lets the user pick among them.
				Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO, 
						Uri.fromParts("mailto", getString(R.string.email_support_contact), null));
				sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, 
						getString(R.string.info_and_support_support_contact_email_subject));
				startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.email_client_chooser_dialog_title)));
			}
		});
			
		websiteSettingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(getString(R.string.url_for_application)));
				startActivity(browserIntent);
			}
		});
		
		tcSettingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), TermsAndConditionActivity.class);
				startActivity(intent);
			}
		});

		googleFitSettingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The same row either disconnects after confirmation or starts the connect flow,
				// depending on the current forwarding flag.
				if (AuthenticatedUser.getInstance().isForwardDataToGoogleFitEnabled()) {
					DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AuthenticatedUser.getInstance().setForwardDataToGoogleFitEnabled(false);
							// Disconnecting clears the stored Google Fit profile id along with the
							// flag, then redraws the row.
							AuthenticatedUser.getInstance().setGoogleFitProfileId(0);
							refreshView();
						}
					};
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.service_connection_google_fit_disable_data_forward_confirmation)
							.setPositiveButton(R.string.button_ok, positiveButtonClickListener)
							.setNegativeButton(R.string.button_cancel, null)
							.create()
							.show();
				} else {
					Intent intent = new Intent(getActivity(), ConnectGoogleFitActivity.class);
					// Started for a result so that onActivityResult refreshes the row when the
					// connect screen closes.
					startActivityForResult(intent, REQUEST_CODE_CONNECT_GOOGLE_FIT);
				}
			}
		});
	}
	
	/**
	 * Declaration order is significant: the ordinals index the wheel options and the row labels,
	 * and English at index 0 is also the fallback.
	 */
	private enum SupportedLanguage {
		English, TraditionalChinese, SimplifiedChinese
	}
}
