/*
 * Shows the classes this device is set to take registers for, as tappable rows leading either to a
 * teacher PIN screen or straight to session selection. loadClasses reads the teachers array from
 * the synced data and keeps the rows whose class id is in the saved whichClasses filter, or all
 * rows when no filter is saved. It also fills classes_map with class names and tags each row with
 * its teacher and class ids. onClick unpacks that tag and passes on the class id and its name from
 * classes_map, plus the teacher id when a PIN is required.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterClassSelectActivity extends Activity implements View.OnClickListener {

    LinearLayout llClasses;
    SharedPreferences sharedPrefs;
    Boolean pinRequired;
    /**
     * Maps class id strings to class names for onClick; a later teacher row with the same class id
     * replaces the earlier name.
     */
    HashMap<String, String> classes_map;
    Boolean pref_hide_female_name;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_class_select);

        llClasses = findViewById(R.id.llClasses);

        classes_map = new HashMap<String, String>();

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the teacher_pin setting has never been saved, so a PIN is asked
        // for unless it is turned off.
        pinRequired = sharedSettings.getBoolean("teacher_pin", true);
        pref_hide_female_name = sharedSettings.getBoolean("pref_hide_female_name", false);

        sharedPrefs = getSharedPreferences("IBEAMS", Activity.MODE_PRIVATE);
        String jsonString = sharedPrefs.getString("ibeamsData", "");

        if ("".equals(jsonString)) {
            // The ibeams data isn't loaded yet, so finish here
            Toast.makeText(this, "Information not synchronised. Please inform the admin.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            loadClasses(jsonString);
        }

        // Register button was accessed. Used for automatic synching.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("register_accessed", true);
        // Set even when the data is missing and the screen is closing.
        editor.commit();

    }

    private void loadClasses(String jsonString) {

        String whichClasses = sharedPrefs.getString("whichClasses", "");
        Boolean ignoreFilter = false;
        Boolean addThisClass = true;
        JSONArray appClasses = null;

        // An empty whichClasses means no filter is saved, so every teacher row is shown.
        if ("".equals(whichClasses)) {
            ignoreFilter = true;
        }

        try {
            if (!ignoreFilter) {
                 appClasses = new JSONArray(whichClasses);
            }

            JSONArray jsonTeachers = new JSONObject(jsonString).getJSONArray("teachers");

            for (int i=0; i<jsonTeachers.length(); i++) {
                JSONObject teacherInfo = jsonTeachers.getJSONObject(i);
                Integer teacherClassID = teacherInfo.getInt("class_id");

                // With no filter, addThisClass keeps its initial true for every row; with a filter
                // it is recomputed for each row.
                if (!ignoreFilter) {
                    addThisClass = false;
                    for (int c=0;c<appClasses.length();c++) {
                        if (appClasses.getString(c).equals("" + teacherClassID)) {
                            addThisClass = true;
                        }
                    }
                }

                if (addThisClass) {

                    int teacherID = teacherInfo.getInt("id");


                    String teacherName = teacherInfo.getString("name");
                    int teacherGender = teacherInfo.getInt("gender");
                    // With the preference on and gender 1, a name such as "Ab Cd" becomes "A. C.
                    // "; empty parts from repeated spaces are skipped.
                    if (pref_hide_female_name && teacherGender == 1) {
                        // Show only the initials of each part of the name
                        String[] parts = teacherName.split(" ");
                        teacherName = "";
                        for (int c=0; c<parts.length; c++) {
                            if (!parts[c].isEmpty()) {
                                teacherName += parts[c].substring(0, 1) + ". ";
                            }
                        }
                    }

                    String teacherClassName = teacherInfo.getString("class_name");

                    classes_map.put("" + teacherClassID, teacherClassName);

                    View classView = getLayoutInflater().inflate(R.layout.class_list, null);
                    TextView txtTeacher = classView.findViewById(R.id.txtSMSmessage);
                    TextView txtClass = classView.findViewById(R.id.txtRecipient);
                    txtTeacher.setText(teacherName);
                    txtClass.setText(teacherClassName);
                    // A tag of "12,4" means teacher 12 and class 4; onClick splits it on the
                    // comma.
                    classView.setTag("" + teacherID + "," + teacherClassID);
                    classView.setOnClickListener(this);

                    llClasses.addView(classView);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llClassItem:
                String[] tagInfo = v.getTag().toString().split(",");
                String teacherID = tagInfo[0];
                String classID = tagInfo[1];
                Intent i;

                if (pinRequired) {
                    i = new Intent(this, TeacherPinActivity.class);
                    i.putExtra("class", classID);
                    i.putExtra("teacher", teacherID);
                    // The class name comes from classes_map, keyed by the class id taken from the
                    // tag.
                    i.putExtra("class_name", classes_map.get(classID));
                    startActivity(i);
                } else {
                    i = new Intent(this, RegisterSessionActivity.class);
                    i.putExtra("class", classID);
                    i.putExtra("class_name", classes_map.get(classID));
                    startActivity(i);
                }



                break;
        }
    }


}
