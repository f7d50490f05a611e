/*
 * Shows the preference screen from the prefs resource, then sets Ratio to 2 and mMax to 200 on the
 * long_slide seek bar preference.
 */
package my.triple;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class TripleboardSettings extends PreferenceActivity {
	
	protected MySeekBarPreference mSeekBarPref;
	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs);
		mSeekBarPref = (MySeekBarPreference) super.findPreference("long_slide");
		mSeekBarPref.Ratio = 2;
		mSeekBarPref.mMax = 200;
	}
	
	public void updateAddition() {
		
	}
}
