/*
 * Shows the login settings screen and keeps each of five preference summaries showing its stored
 * value, falling back to the string resource "summary_" + key when the value is empty. The login
 * preference also decides which server pair can be edited: a value starting with "UDP" enables the
 * two UDP server entries and disables the two TCP ones, and any other value does the reverse.
 * onStart applies this from stored values each time the screen is shown. The listeners set in
 * onCreate apply it again as the user edits.
 */
package com.lanmevan;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lanmevan.util.Utils;

public class LoginPref extends PreferenceActivity {
	/**
	 * Each key must exist in login_preferences, since findPreference results are used without null
	 * checks. Each key also needs a matching "summary_" + key string for the empty-value fallback.
	 */
	private static final String[] prefs = { "login_preference",
			"server_preference", "customer_server_preference",
			"tcp_server_preference", "tcp_customer_server_preference" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.login_preferences);
		for (int i = 0; i < prefs.length; i++) {
			Preference pref = findPreference(prefs[i]);
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					String key = preference.getKey();
					// An empty new value shows the default summary instead of a blank one.
					if ("".equals(newValue)) {
						preference.setSummary(Utils.getResourceStringId("summary_" + key));
					} else {
						preference.setSummary(newValue.toString());
					}
					if (key.equals("login_preference")) {
						// The cast assumes the login preference stores a String.
						if (((String) newValue).startsWith("UDP")) {
							findPreference("server_preference").setEnabled(true);
							findPreference("customer_server_preference").setEnabled(true);
							findPreference("tcp_server_preference").setEnabled(false);
							findPreference("tcp_customer_server_preference").setEnabled(false);
						} else {
							findPreference("server_preference").setEnabled(false);
							findPreference("customer_server_preference").setEnabled(false);
							findPreference("tcp_server_preference").setEnabled(true);
							findPreference("tcp_customer_server_preference").setEnabled(true);
						}

					}

					// Returning true accepts the change, so the new value is persisted.
					return true;
				}

			});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		for (int i = 0; i < prefs.length; i++) {
			Preference pref = findPreference(prefs[i]);
			// A key never saved reads as "", so it gets the default summary and, for the login
			// key, the TCP branch.
			String value = pref.getSharedPreferences().getString(prefs[i], "");
			if ("".equals(value)) {
				pref.setSummary(Utils.getResourceStringId("summary_" + prefs[i]));
			} else {
				pref.setSummary(value);
			}
			if (prefs[i].equals("login_preference")) {
				if (value.startsWith("UDP")) {
					findPreference("server_preference").setEnabled(true);
					findPreference("customer_server_preference").setEnabled(true);
					findPreference("tcp_server_preference").setEnabled(false);
					findPreference("tcp_customer_server_preference").setEnabled(false);
				} else {
					findPreference("server_preference").setEnabled(false);
					findPreference("customer_server_preference").setEnabled(false);
					findPreference("tcp_server_preference").setEnabled(true);
					findPreference("tcp_customer_server_preference").setEnabled(true);
				}

			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
