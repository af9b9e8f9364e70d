/*
 * Shows the wallpaper's settings screen, whose preferences are built from the pref XML resource.
 */
package jp.elradex.livewall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LiveWallSetting extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
	}
}
