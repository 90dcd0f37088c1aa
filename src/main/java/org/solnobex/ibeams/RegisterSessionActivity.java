/*
 * Lists today's sessions of one class as buttons and opens the register for the chosen one.
 * onCreate looks up the class's timings for the current weekday in the synced data and adds a
 * button for each timing, tagged with its timing id. When there is exactly one timing, it opens
 * that register at once. loadRegister passes the class id, name and timing id to RegisterActivity
 * and closes this screen.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSessionActivity  extends Activity implements View.OnClickListener {


    LinearLayout llSessions;
    SharedPreferences sharedPrefs;
    String classID = "";
    String className = "";
    String classTimingID = "";
    TextView tvClassName;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_session);
        sharedPrefs = getSharedPreferences("IBEAMS", Activity.MODE_PRIVATE);
        String jsonString = sharedPrefs.getString("ibeamsData", "");

        classID = getIntent().getStringExtra("class");
        className = getIntent().getStringExtra("class_name");

        llSessions = findViewById(R.id.LLsessions);
        tvClassName = findViewById(R.id.tvClassName);
        tvClassName.setText(className);

        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // Timings are keyed by a zero-based day of the week
        String dayOfWeek = "" + (dow - 1);


        JSONObject jsonTimings;
        int totalSessions = 0;

        try {
            jsonTimings = new JSONObject(jsonString).getJSONObject("class_timings");
            JSONObject classTimings = jsonTimings.getJSONObject(classID);


            // If the class has no entry for today this throws, totalSessions stays 0 and the
            // no-classes message is shown.
            JSONArray timings = classTimings.getJSONArray(dayOfWeek);
            for (int i=0; i<timings.length(); i++) {
                JSONObject timingRow = timings.getJSONObject(i);
                Integer class_timing_id = timingRow.getInt("id");
                // Overwritten on each pass, so after the loop it holds the last timing's id, which
                // is the only one when totalSessions is 1.
                classTimingID = "" + class_timing_id;
                String timing = timingRow.getString("timing");

                Button btnSession = new Button(this);
                btnSession.setText(timing);
                btnSession.setTag(class_timing_id);
                // Every session button shares this id, so onClick tells them apart by their tag.
                btnSession.setId(R.id.btnSession);
                btnSession.setOnClickListener(this);

                llSessions.addView(btnSession);
                totalSessions++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSON", e.getMessage());
        }

        if (totalSessions == 0) {
            Toast.makeText(this, "There are no classes for today.", Toast.LENGTH_LONG).show();
        } else if (totalSessions == 1) {
            // Go directly to the register
            loadRegister(classTimingID);
        }
    }

    private void loadRegister(String classTimingID) {

        Intent i = new Intent(this, RegisterActivity.class);
        i.putExtra("class", classID);
        i.putExtra("ctid", classTimingID);
        i.putExtra("class_name", className);

        startActivity(i);
        // Closing here means going back skips this session list.
        finish(); //the activity is over.
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSession:
                loadRegister(v.getTag().toString());

                break;
        }
    }

}
