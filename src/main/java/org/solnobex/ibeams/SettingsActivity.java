/*
 * Shows the settings screen and ties the "pref_sms" checkbox to registering this device with the
 * server. onCreate loads the preferences, chooses http or https from the stored domain, and asks
 * Firebase Messaging for a token, which fills the token field when it arrives. Tapping the box
 * flips it at once and starts a WebTasks call to register or unregister the token. onPostExecute
 * confirms with a toast or flips the box back when the server does not answer "success".
 */
package org.solnobex.ibeams;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.solnobex.ibeams.tools.WebServiceTools;

public class SettingsActivity extends PreferenceActivity {

    CheckBoxPreference pref_sms = null;
    SharedPreferences sharedPrefs;
    String ibeamsDomain, token, http_s;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        pref_sms = (CheckBoxPreference) findPreference("pref_sms");

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        ibeamsDomain = sharedPrefs.getString("ibeams_domain", "");

        http_s = "https";
        // Domains starting with "192" or equal to one fixed host name use plain http, all others
        // https.
        if(ibeamsDomain.startsWith("192") || ("devhost.example:1981").equals(ibeamsDomain)) { http_s = "http"; }

        // The token arrives asynchronously. Until it does, token is null and no request is sent.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if(task.isSuccessful()) {
                    token = task.getResult();
                }
            }
        });

        // The listener sets the box itself and returns false so the framework does not apply
        // newValue as well; the box shows the new state before the server replies.
        pref_sms.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // isChecked still gives the state before the tap, so a checked box means the user
                // is turning it off.
                if(pref_sms.isChecked()) {
                    pref_sms.setChecked(false);
                    WebTasks task = new WebTasks();
                    task.execute(new String[]{"unregSMS", ibeamsDomain});
                } else {
                    pref_sms.setChecked(true);
                    WebTasks task = new WebTasks();
                    task.execute(new String[]{"regSMS", ibeamsDomain});
                }
                return false;
            }
        });

    }

    private class WebTasks extends AsyncTask<String, Void, String> {

        String currentAction = "";

        protected String doInBackground(String... params) {

            currentAction = params[0];
            // Without a token the request fails, and onPostExecute puts the box back.
            if (token == null) {
                return "";
            }

            if("regSMS".equals(currentAction)) {
                // The token and the device uuid travel in the query string; the reply text is
                // compared with "success" in onPostExecute.
                String fetchUrl = http_s + "://" + params[1] + "/api/app-data.php?regsms=" + token + "&uuid=" + sharedPrefs.getString("IBuuid", "");
                return WebServiceTools.getURL(fetchUrl);
            } else if("unregSMS".equals(currentAction)) {
                String fetchUrl = http_s + "://" + params[1] + "/api/app-data.php?unregsms=" + token + "&uuid=" + sharedPrefs.getString("IBuuid", "");
                return WebServiceTools.getURL(fetchUrl);
            } else {
                return "";
            }

        }

        protected void onPostExecute(final String strWebResult) {

             // currentAction was set in doInBackground, which AsyncTask finishes before calling
             // onPostExecute.
             if("regSMS".equals(currentAction)) {
                if("success".equals(strWebResult)) {
                    Toast.makeText(SettingsActivity.this, "Success - This device will send your SMS", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsActivity.this, "Unable to register device. Please try again.", Toast.LENGTH_SHORT).show();
                    // Reverts the box to unchecked, undoing the change made in the listener.
                    SettingsActivity.this.pref_sms.setChecked(false);
                }
            } else if("unregSMS".equals(currentAction)) {
                if("success".equals(strWebResult)) {
                    Toast.makeText(SettingsActivity.this, "Success - This device will no longer send your SMS directly from the system (manual send will still work)", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SettingsActivity.this, "Unable to unregister device. Please try again.", Toast.LENGTH_SHORT).show();
                    // Reverts the box to checked, since the device is still registered.
                    SettingsActivity.this.pref_sms.setChecked(true);
                }
            }

        }

        @Override
        protected void onCancelled() { }

    }

}
