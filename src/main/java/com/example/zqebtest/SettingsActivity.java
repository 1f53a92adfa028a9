package com.example.zqebtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Port, baud and scale type from R.xml.setting, kept under Port_List, Baud_List and Type_List in
 * the com.example.zqebtest_preferences file that the other screens read.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
