/*
 * Routes every launcher button through one click handler: eight buttons each start a screen, and
 * the sync button starts a WebTasks AsyncTask. The task posts to the sync endpoint off the main
 * thread. On a success reply it stores the reply's data string in the private IBEAMS preferences,
 * where the test screens read the school data. Every outcome, including a failed call, is reported
 * as a long toast.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.solnobex.ibeams.tools.WebServiceTools;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher and administration screen. It opens the other screens and synchronises the
 * school's data from the server into ibeamsData.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each id here also needs a case in onClick; a listed id without one is clickable but does
        // nothing.
        int[] buttons = {R.id.btnRegister, R.id.btnParentKiosk, R.id.btnTeacherLogger,
                R.id.btnWhichClasses, R.id.btnWhichTeachers, R.id.btnSMSSender, R.id.btnSync,
                R.id.btnSettings, R.id.btnLogin};
        for (int button : buttons) {
            findViewById(button).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegister:
                startActivity(new Intent(this, RegisterClassSelectActivity.class));
                break;
            case R.id.btnParentKiosk:
                startActivity(new Intent(this, ParentKiosk.class));
                break;
            case R.id.btnTeacherLogger:
                startActivity(new Intent(this, TeacherLogger.class));
                break;
            case R.id.btnWhichClasses:
                startActivity(new Intent(this, RegisterAdminWhichClasses.class));
                break;
            case R.id.btnWhichTeachers:
                startActivity(new Intent(this, TeacherLogsWhichTeachers.class));
                break;
            case R.id.btnSMSSender:
                startActivity(new Intent(this, SMSSender.class));
                break;
            case R.id.btnSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.btnLogin:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.btnSync:
                // A new task is made on every click because an AsyncTask instance can be executed
                // only once.
                new WebTasks().execute();
                break;
        }
    }

    /**
     * Fetches the school's data and stores it under ibeamsData in the IBEAMS preferences.
     */
    private class WebTasks extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The body is empty apart from the uuid that api adds, so the stored login is what
            // identifies this device to the server.
            return WebServiceTools.api(MainActivity.this, "sync", new JSONObject());
        }

        @Override
        protected void onPostExecute(String result) {
            String strMsg;
            try {
                JSONObject ret = new JSONObject(result);
                if (ret.getString("type").equals("success")) {
                    // This is the named IBEAMS file, separate from the default preferences where
                    // LoginActivity keeps IBuuid.
                    SharedPreferences.Editor editor = getSharedPreferences("IBEAMS", MODE_PRIVATE).edit();
                    editor.putString("ibeamsData", ret.getString("data"));
                    editor.commit();
                    strMsg = "Data synchronised successfully.";
                } else {
                    // On a non-success reply, data is the server's own message and is shown as it
                    // is, e.g. the not-logged-in text that SchoolServerTest expects.
                    strMsg = ret.getString("data");
                }
            } catch (JSONException e) {
                // Reached both for the empty string a failed call returns and for any reply that
                // is not JSON or lacks type or data.
                strMsg = "Unable to synchronise. Please check your IBEAMS domain and try again.";
            }
            Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG).show();
        }
    }
}
