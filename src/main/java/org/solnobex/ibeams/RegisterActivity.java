/*
 * Records attendance for one class session on today's date. It lists the class's students as rows
 * with a present checkbox and a late switch, and keeps each row's state in the parallel presents
 * and lates arrays. onCreate reads the intent extras and, if a register for this session and date
 * is already stored, preloads those arrays in edit mode before loadClasses builds the rows, so
 * loadClasses relies on editMode and the arrays being set first. The checkbox and switch listeners
 * update the arrays by row index. saveRegister writes the arrays as a JSON array under
 * register_key and adds new keys to the allregisters list.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener  {

    Button btnSave;
    LinearLayout llStudents;
    String classID = "";
    String classTimingID = "";
    SharedPreferences sharedPrefs;
    /**
     * Parallel arrays indexed by row position: studentIDs[i], presents[i] and lates[i] all
     * describe the i-th student row, with 1 meaning yes and 0 meaning no.
     */
    String[] studentIDs;
    int[] presents;
    int[] lates;
    /**
     * Set from the saved register in edit mode, then overwritten with the class's student count in
     * loadClasses; saveRegister writes exactly this many entries.
     */
    int totalStudents;
    String dateToday;
    TextView txtDate;
    String register_key;
    String className;
    /**
     * True when a register already exists under register_key; it decides whether rows are
     * preloaded and whether the key is added to allregisters on save.
     */
    Boolean editMode = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regesiter);

        btnSave = findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveRegister();
            }
        });

        txtDate = findViewById(R.id.txtDate);
        // The same yyyy-MM-dd string is shown on screen and built into register_key, so registers
        // are kept per calendar day.
        dateToday = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        txtDate.setText(dateToday);

        sharedPrefs = getSharedPreferences("IBEAMS", Activity.MODE_PRIVATE);
        String jsonString = sharedPrefs.getString("ibeamsData", "");

        classTimingID = getIntent().getStringExtra("ctid");
        classID = getIntent().getStringExtra("class");
        className = getIntent().getStringExtra("class_name");
        // For timing id 7 this gives register_7_ followed by today's date, so each session has one
        // register per day and reopening it on the same day finds the same key.
        register_key = "register_" + classTimingID + "_" + dateToday;

        TextView txtClass = findViewById(R.id.txtRecipient);
        txtClass.setText(className);

        /** Register already made check */
        if (!"".equals(sharedPrefs.getString(register_key, ""))) {
            // The register already exists.
            editMode = true;
            // Get the register
            try {
                // Each element is an object with student_id, present and late as written by
                // saveRegister; only present and late are read back, and they are matched to rows
                // by position, not by student id.
                JSONArray registerArray = new JSONArray(sharedPrefs.getString(register_key, ""));
                totalStudents = registerArray.length();
                presents = new int[totalStudents];
                lates = new int[totalStudents];

                for (int i=0; i<totalStudents; i++) {
                    JSONObject studentLog = registerArray.getJSONObject(i);
                    presents[i] = studentLog.getInt("present");
                    lates[i] = studentLog.getInt("late");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        /** Load up the students */
        llStudents = findViewById(R.id.llStudents);

        // Must run after the edit-mode preload above, because it reads editMode and resizes or
        // fills the arrays.
        loadClasses(jsonString);

    }


    private void loadClasses(String jsonString) {
        JSONObject jsonClasses;

        try {
            // A class's students are an object keyed by student id with the name as value; rows
            // are numbered in the order that keys() returns them.
            jsonClasses = new JSONObject(jsonString).getJSONObject("classes");
            JSONObject jsonStudents = jsonClasses.getJSONObject(classID);
            totalStudents = jsonStudents.length();

            // In edit mode the arrays come from the saved register, grown by the students added
            // since; those rows start absent. Otherwise every row starts present and not late, as
            // set below.
            if (!editMode) {
                presents = new int[totalStudents];
                lates = new int[totalStudents];
            } else if (presents.length < totalStudents) {
                presents = Arrays.copyOf(presents, totalStudents);
                lates = Arrays.copyOf(lates, totalStudents);
            }

            studentIDs = new String[totalStudents];

            Iterator<?> iter = jsonStudents.keys();
            View studentView;
            int rowIndex = 0;
            while (iter.hasNext()) {
                String studentID = (String)iter.next();
                String studentName = jsonStudents.getString(studentID);

                studentView = getLayoutInflater().inflate(R.layout.student_list, null);
                TextView txtStudent = studentView.findViewById(R.id.txtStudent);
                TextView txtStudentNum = studentView.findViewById(R.id.txtStudentNum);
                CheckBox chkPresent = studentView.findViewById(R.id.chkPresent);
                Switch switchLate = studentView.findViewById(R.id.switchLate);
                txtStudent.setText(studentName);
                txtStudentNum.setText("" + (rowIndex + 1));
                chkPresent.setTag(rowIndex);
                chkPresent.setOnClickListener(this);

                // The switch gets an id derived from its row so the checkbox can find it later
                switchLate.setTag(rowIndex);
                // Row 3 gets the id 50003 and row 12 the id 500012; onClick builds the same string
                // from the checkbox tag to find the matching switch in the activity's views.
                switchLate.setId(Integer.parseInt("5000" + rowIndex));
                switchLate.setOnCheckedChangeListener(this);

                if (editMode) {
                    // Load up existing data
                    chkPresent.setChecked(presents[rowIndex] == 1);
                    switchLate.setChecked(lates[rowIndex] == 1);
                    // Late can only be toggled for a student marked present.
                    switchLate.setEnabled(presents[rowIndex] == 1);
                } else {
                    // A new register starts with every student present and not late, matching the
                    // checkbox and switch defaults.
                    presents[rowIndex] = 1;
                    lates[rowIndex] = 0;
                }

                studentIDs[rowIndex] = studentID;

                llStudents.addView(studentView);
                rowIndex++;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveRegister() {


        // Create a JSON
        JSONArray registerLogs = new JSONArray();
        JSONObject studentLog;
        try {
            for (int i=0; i<totalStudents; i++) {
                studentLog = new JSONObject();
                studentLog.put("student_id", "" + studentIDs[i]);
                studentLog.put("present", presents[i]); // int
                studentLog.put("late", lates[i]); // int
                registerLogs.put(studentLog);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(register_key, registerLogs.toString());

        if (!editMode) {
            // This is because if we're in edit mode the register already exists, so we don't
            // need to add it to the list. It's already there.
            String JSONallregisters = sharedPrefs.getString("allregisters", "");
            if ("".equals(JSONallregisters)) {
                // No list of allregisters exist
                JSONArray allregisters = new JSONArray();
                allregisters.put(register_key);

                editor.putString("allregisters", allregisters.toString());
            } else {

                try {
                    // allregisters is a JSON array of register keys; this branch runs only while
                    // nothing is stored under register_key, so each new register key is appended
                    // once.
                    JSONArray allregisters = new JSONArray(JSONallregisters);
                    allregisters.put(register_key);
                    editor.putString("allregisters", allregisters.toString());
                } catch (JSONException e) {
                    // Handle exceptions better!
                }
            }
        }


        // commit writes synchronously, so the register is stored before the activity finishes.
        editor.commit();

        Toast.makeText(this, "Register Saved", Toast.LENGTH_LONG).show();
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chkPresent:
                CheckBox chk = (CheckBox) v;
                // The checkbox tag is its row index, which gives both the switch id and the array
                // slot.
                Switch switchLate = findViewById(Integer.parseInt(("5000" + v.getTag().toString())));
                if (chk.isChecked()) {
                    switchLate.setEnabled(true);
                    presents[Integer.parseInt(v.getTag().toString())] = 1;
                } else {
                    // Reset the lateness and disable Switch
                    presents[Integer.parseInt(v.getTag().toString())] = 0;
                    // When the switch was on, setChecked(false) fires onCheckedChanged and clears
                    // lates for this row; when it was already off, lates is already 0.
                    switchLate.setChecked(false);
                    switchLate.setEnabled(false);

                }
                break;
        }
    }

    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (isChecked) {
            // The switch tag is its row index, set in loadClasses.
            lates[Integer.parseInt(v.getTag().toString())] = 1;
        } else {
            lates[Integer.parseInt(v.getTag().toString())] = 0;
        }

    }

}
