/*
 * Base for the settings singletons: each subclass loads, defaults and saves its own preferences,
 * and all of them share helpers that turn an Integer array into semicolon-joined text and back.
 */
package hk.com.cynerex.android.projects.andesfit.setting;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAppSetting {

	private static final String TAG = BaseAppSetting.class.getSimpleName();

	protected abstract void loadDefaultSettings();

	protected abstract void reloadSharedPreference();

	public abstract void save();

	protected String convertIntArrayToString(Integer[] dbUpgradeFlags) {
		String result = "";
		for (int flag : dbUpgradeFlags) {
			if (!result.equals("")) {
				result += ";";
			}
			result += String.valueOf(flag);
		}
		return result;
	}

	/**
	 * Blank and non-numeric pieces are dropped, so "3;x;;7" gives [3, 7] and "" gives an empty
	 * array; joining [3, 7] gives back "3;7".
	 */
	protected Integer[] convertStringToIntArray(String dbUpgradeFlagsPersisted) {
		String[] flags = dbUpgradeFlagsPersisted.split(";");
		List<Integer> flagList = new ArrayList<Integer>();
		for (int i = 0; i < flags.length; i++) {
			try {
				if (!flags[i].equals("")) {
					flagList.add(Integer.valueOf(flags[i]));
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		return flagList.toArray(new Integer[] {});
	}
}
