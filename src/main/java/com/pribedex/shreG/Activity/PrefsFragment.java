/*
 * Shows the app's settings screen and supplies the settings store that other code reads. When the
 * host activity is ready, it seeds defaults through getPrefs, points the preference manager at the
 * same named file, inflates the preference XML, tints the background and makes the first license
 * entry open a web page. getPrefs is static, so any code with a Context can call it without this
 * screen.
 */
package com.pribedex.shreG.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.pribedex.shreG.R;

public class PrefsFragment extends PreferenceFragment {

	public static final String PREFS_NAME = "popupS_pref";

	public static final String KEY_ENABLE = "pref_enanble_key";
	public static final String KEY_CALL_ENABLE = "pref_call_key";
	public static final String KEY_UNLOCK = "pref_unlock_key";
	public static final String KEY_FONT_SIZE = "pref_font_size_key";
	public static final String KEY_VIEW_TIME = "pref_view_time_key";
    public static final String KEY_SAVE_CALLLOG = "pref_save_calllog_key";
	public static final String KEY_LICENSE1 = "pref_license_key1";
	public static final String KEY_LICENSE2 = "pref_license_key2";
	public static final String KEY_LICENSE3 = "pref_license_key3";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs first so the XML defaults are written into the named file before the screen reads
		// it; the returned store is not kept here.
		getPrefs(getActivity().getApplicationContext());

		// Must come before addPreferencesFromResource, or the entries would bind to the default
		// preferences file instead of the one getPrefs returns.
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);

		getView().setBackgroundResource(
				R.drawable.tint_background_drawable);
		// findPreference returns null if the XML lacks this key, and the next line would then
		// throw.
		Preference license1 = findPreference(KEY_LICENSE1);
		license1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pelfusion.com/"));	
                startActivity(intent);
				// Returning false reports the click as unhandled, after the browser activity has
				// already been started.
				return false;
			}
			
		});
		}
	        /**
	         * Returns the private file PREFS_NAME after applying the XML defaults; with readAgain
	         * false, values already stored are kept.
	         */
	        public static SharedPreferences getPrefs(Context context) {
		// Set default values
		PreferenceManager.setDefaultValues(context, PREFS_NAME,
				Context.MODE_PRIVATE, R.xml.preferences, false);
		return context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}
}
