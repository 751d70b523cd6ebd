/*
 * Shows the settings screen: onCreate puts a SettingsFragment, which loads
 * R.xml.settings_activity_fragment, in place of the activity's content, and the action bar's up
 * arrow closes the activity.
 */
package org.evroren.device.android.twinsee;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

/**
 * Edits the default shared preferences the SDK reads, such as chat_notification and
 * chat_notification_ringtone.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        // Every menu item is reported as handled, including items other than home, which do
        // nothing here.
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings_activity_fragment);
        }
    }
}
