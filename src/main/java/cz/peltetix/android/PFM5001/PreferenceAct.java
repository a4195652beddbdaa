package cz.peltetix.android.PFM5001;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: units, sound and routers, stored in the default SharedPreferences where the screens
 * read them.
 */
public class PreferenceAct extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
