package org.welmetro.sportyplayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: shows R.xml.settings, stored in the default shared preferences that
 * MainActivity reads back when this screen closes.
 */
public class SettingsActivity extends PreferenceActivity {

  // set by MainActivity.showSettings before this screen starts
  public static MainActivity owner;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);
  }

}
