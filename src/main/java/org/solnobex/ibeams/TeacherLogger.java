/*
 * Shows a full-screen grid of teacher buttons, built from cached server data and optionally
 * filtered by a saved list of teacher ids, and colours each one by whether that teacher is logged
 * in today. onCreate builds the buttons through loadTeachers, then starts a WebTasks fetch of
 * today's logs, which updateTeachers applies through updateButton. A Timer thread checks the date
 * every minute and fetches the logs again when the day changes. Tapping a teacher opens a PIN
 * screen, and on success onActivityResult sends a log request whose reply recolours
 * lastButtonPressed.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.solnobex.ibeams.tools.WebServiceTools;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherLogger extends Activity implements View.OnClickListener {

    String ibeamsDomain, http_s;
    SharedPreferences sharedPrefs;
    LinearLayout llCol1, llCol2;
    ProgressBar pb;
    Button btnAdmin;
    /**
     * The UI thread sets this in onCreate and the timer thread updates it later; both only compare
     * and assign whole strings.
     */
    String lastDate = "";// used to detect a change of day
    View lastButtonPressed;
    /**
     * Maps "btn" plus the teacher id to the generated view id, so server log entries (keyed by
     * teacher id) can find their button.
     */
    Map<String, Integer> teacherButtons = new HashMap();
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_logger);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        llCol1 = findViewById(R.id.llCol1);
        llCol2 = findViewById(R.id.llCol2);
        pb = findViewById(R.id.progressBar);
        sharedPrefs = getSharedPreferences("IBEAMS", MODE_PRIVATE);
        setTitle(getTitle() + " (18.0.0)");

        /**
         * Get the domain name of this IBEAMS installation saved previously in Preferences
         */
        ibeamsDomain = PreferenceManager.getDefaultSharedPreferences(this).getString("ibeams_domain", "");
        // Every domain uses https except one whose text starts with "192", which gets plain http;
        // an empty domain keeps https and only shows a toast.
        http_s = "https";
        if ("".equals(ibeamsDomain)) {
            Toast.makeText(this, "Please specify your IBEAMS domain in settings", Toast.LENGTH_LONG).show();
        } else {
            if (ibeamsDomain.startsWith("192")) {
                http_s = "http";
            }
        }
        btnAdmin = findViewById(R.id.btnAdmin);
        btnAdmin.setOnClickListener(this);

        // When nothing has been synchronised the string is empty, the JSON parse in loadTeachers
        // fails, and the screen shows no teacher buttons.
        String jsonString = sharedPrefs.getString("ibeamsData", "");
        loadTeachers(jsonString);

        /**
         * Remember today's date and fetch the current teacher logs
         */
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        // lastDate is set before the timer starts, so the timer's first tick at delay 0 sees the
        // same day and does not fetch the logs twice.
        lastDate = dateFormat.format(date);
        new WebTasks().execute("teacherlogs", ibeamsDomain, "");

        timer = new Timer();
        // The task runs immediately and then every 60000 ms, so a change of day shows up within
        // about a minute.
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // find out which day it is now
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = new Date();
                        String theDate = dateFormat.format(date);

                        if (!theDate.equals(lastDate)) {
                            lastDate = theDate;
                            // fetch the new day's logs, so the buttons stop showing yesterday's
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new WebTasks().execute("teacherlogs", ibeamsDomain, "");
                                }
                            });
                        }
                    }
                },
                0,
                60000
        );
    }

    /**
     * Load the buttons that represent the teachers.
     *
     * @param jsonString
     */
    private void loadTeachers(String jsonString) {
        JSONObject jsonTeachers;
        try {
            // The cached data must hold a "teachers_only" object whose values each carry an
            // integer "id" and a string "name"; the keys themselves are not used.
            jsonTeachers = new JSONObject(jsonString).getJSONObject("teachers_only");
            String whichTeachers = sharedPrefs.getString("whichTeachers", "");
            Boolean ignoreFilter = false;
            Boolean sel = true;
            JSONArray appTeachers = null;
            // A saved "[]" is not empty, so the filter still applies and no teacher gets a button.
            if ("".equals(whichTeachers)) {// no filter saved yet, show all the teachers
                ignoreFilter = true;
            }
            if (!ignoreFilter) {
                appTeachers = new JSONArray(whichTeachers);
            }
            int col = 1;
            for (Iterator<String> it = jsonTeachers.keys(); it.hasNext(); ) {
                String key = it.next();
                sel = true;
                JSONObject teacherInfo = jsonTeachers.getJSONObject(key);

                int teacherID = teacherInfo.getInt("id");
                String teacherName = teacherInfo.getString("name");
                if (!ignoreFilter) {
                    sel = false;
                    // The filter holds ids as strings, so the numeric id is turned into text
                    // before comparing; for example, id 12 matches the entry "12".
                    for (int c = 0; c < appTeachers.length(); c++) {
                        if (appTeachers.getString(c).equals(teacherID + "")) {
                            sel = true;
                        }
                    }
                }
                if (sel) {
                    /**
                     * Set the button of the teacher as the teacher's name, with teacherID as the tag.
                     */
                    Button btnTeacher = new Button(this);
                    // Generated ids let findViewById locate these runtime-created buttons later,
                    // in updateButton.
                    int tmpID = View.generateViewId();
                    teacherButtons.put("btn" + teacherID, tmpID);
                    btnTeacher.setId(tmpID);
                    btnTeacher.setText(teacherName);
                    btnTeacher.setTag(teacherID + "");
                    btnTeacher.setPadding(7, 15, 7, 15);
                    btnTeacher.setHeight(180);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(5, 24, 5, 24);
                    btnTeacher.setLayoutParams(layoutParams);
                    btnTeacher.setOnClickListener(this);
                    // Selected teachers alternate between the two columns; with five teachers, the
                    // 1st, 3rd and 5th go to llCol1 and the 2nd and 4th to llCol2.
                    if (col == 1) {
                        llCol1.addView(btnTeacher);
                    } else {
                        llCol2.addView(btnTeacher);
                    }
                    if (col == 1) {
                        col = 2;
                    } else {
                        col = 1;
                    }
                    // Every new button starts in the logged-out style until the logs fetch
                    // recolours it.
                    updateButton(false, tmpID);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSON", e.getMessage());
        }
    }

    /**
     * Expects a JSON array of log entries, each with an "id" and a "log_in" string; entries for
     * teachers without a button are skipped.
     */
    public void updateTeachers(String logs) {
        Log.e("IBEAMSERROR", logs);
        try {
            JSONArray json = new JSONArray(logs);
            for (int i = 0; i < json.length(); i++) {
                JSONObject teacherLog = json.getJSONObject(i);
                int teacherID = teacherLog.getInt("id");

                if (teacherButtons.get("btn" + teacherID) != null) {
                    int btnID = teacherButtons.get("btn" + teacherID);
                    // An empty "log_in" means the teacher has not logged in, so the button turns
                    // dark; any other value turns it green.
                    if ("".equals(teacherLog.getString("log_in"))) {
                        updateButton(false, btnID);
                    } else {
                        updateButton(true, btnID);
                    }

                }
            }

        } catch (JSONException e1) {
            Log.e("IBEAMSERROR", e1.getMessage());
            // The parse error is rethrown unchecked, so it escapes onPostExecute, whose catch
            // handles only JSONException.
            throw new RuntimeException(e1);
        }
    }

    /**
     * Only the logged-out branch sets white text; the green branch leaves the text colour
     * unchanged.
     */
    public void updateButton(Boolean loggedIn, int btnID) {
        Button btnTeacher = findViewById(btnID);
        if (loggedIn) {
            btnTeacher.setBackgroundResource(R.drawable.green_button);
        } else {
            btnTeacher.setBackgroundResource(R.drawable.dark_button);
            btnTeacher.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdmin:
                Intent iA = new Intent(this, LoginActivity.class);
                iA.putExtra("goTo", "administration");
                startActivity(iA);
                finish();
                break;
            default:
                lastButtonPressed = v;// used after the PIN check to log the teacher and colour the button
                Intent i = new Intent(this, TeacherPinActivity.class);
                // The tag holds the teacher id as a string, set in loadTeachers.
                i.putExtra("teacher", v.getTag().toString());
                i.putExtra("action", "teacher-log");
                // Request code 123 is matched in onActivityResult to recognise the PIN screen's
                // answer.
                startActivityForResult(i, 123);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                // The teacher id comes from lastButtonPressed's tag, and the same view is
                // recoloured when the server replies.
                new WebTasks().execute("logteacher", ibeamsDomain, lastButtonPressed.getTag().toString());
            }
            if (resultCode == RESULT_CANCELED) {
                lastButtonPressed = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks, so no fetch is started for a destroyed activity.
        timer.cancel();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never leaves this screen; it only shows the
        // message.
        Toast.makeText(this, "Only admins can exit the app from Administration screen", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asynchronous Tasks
     * These are tasks like API done in the background
     */
    private class WebTasks extends AsyncTask<String, Void, String> {
        /**
         * currentAction is set in doInBackground and read in onPostExecute; AsyncTask runs them in
         * that order, and each task object runs only once.
         */
        String currentAction = "";
        @Override
        protected String doInBackground(String... params) {
            currentAction = params[0];
            if ("logteacher".equals(currentAction)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("teacher_id", params[2]);
                    // sid is the MD5 hash of the teacher id followed by today's yyyy-MM-dd string,
                    // so it changes each day for the same teacher.
                    data.put("sid" , WebServiceTools.getMd5Hash(params[2] + new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime())));

                } catch (JSONException e) { }
                // Both actions call the same "teacher-log" endpoint; only the payload (teacher_id
                // and sid, or get=logs) tells them apart.
                String result = WebServiceTools.api(TeacherLogger.this, "teacher-log", data);
                return result;
            }
            if ("teacherlogs".equals(currentAction)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("get" , "logs");
                } catch (JSONException e) { }
                String result = WebServiceTools.api(TeacherLogger.this, "teacher-log", data);
                return result;
            }
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            if ("logteacher".equals(currentAction)) {
                JSONObject ret = null;
                String strMsg = "";
                // An empty reply is treated as an unreachable server.
                if ("".equals(result)) {
                    strMsg = "Unable to retrieve any data from your server. Please check your IBEams Domain name and try again";
                } else {
                    try {
                        ret = new JSONObject(result);
                        if (ret.getString("type").equals("success")) {
                            strMsg = ret.getString("data");
                            // Only this exact success text turns the button green; any other
                            // success message, such as a log-out reply, turns it dark.
                            if ("Successfully logged in.".equals(strMsg)) {
                                lastButtonPressed.setBackgroundResource(R.drawable.green_button);
                            } else {
                                lastButtonPressed.setBackgroundResource(R.drawable.dark_button);
                            }

                        } else {
                            strMsg = ret.getString("data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        strMsg = "An unknown error occurred.";
                    }
                }
                Toast.makeText(TeacherLogger.this, strMsg, Toast.LENGTH_SHORT).show();
            } else if ("teacherlogs".equals(currentAction)) {
                JSONObject ret = null;
                try {
                    // The reply must be an object with "type" and "data", where "data" is itself a
                    // JSON array in text form; an empty or malformed reply is only logged.
                    ret = new JSONObject(result);
                    if (ret.getString("type").equals("success")) {
                        String strMsg = ret.getString("data");
                        updateTeachers(strMsg);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("JSON", e.getMessage());
                }
            }

        }
        @Override
        protected void onCancelled() {}
    }
}
