package com.lanmevan;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lanmevan.util.Utils;

/******************************************************************************
 * 设置, 列表项的摘要显示所选的项
 *****************************************************************************/
public class aQQPref extends PreferenceActivity {
	private static final String[] prefs = { "chat_view_preference",
			"faces_preference", "sig_update_inteval_preference" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		String[] faces = Utils.getFaceDirectories();
		ListPreference facesPref = (ListPreference) findPreference("faces_preference");
		facesPref.setEntries(faces);
		facesPref.setEntryValues(faces);
		for (int i = 0; i < prefs.length; i++) {
			ListPreference pref = (ListPreference) findPreference(prefs[i]);
			setSummary(pref, pref.getValue());
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					setSummary((ListPreference) preference, (String) newValue);
					return true;
				}
			});
		}
	}

	// 没有选中的项时保留默认的摘要
	private void setSummary(ListPreference pref, String value) {
		int i = pref.findIndexOfValue(value);
		if (i > -1) {
			pref.setSummary(pref.getEntries()[i]);
		}
	}
}
