/*
 * Builds the settings list from R.xml.preferences; PreferenceActivity saves each change in the
 * default preferences, where the app reads it.
 */
package com.quasanex.talkingfishlite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: sound, violence, listen_longer and frame_speed in the default preferences. */
public class TalkingSetting extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
