/*
 * Runs a full-screen kiosk where a parent finds a student and records a late arrival or early
 * pickup. A search sends id, surname and postcode to the parents endpoint; a success reply shows
 * the student and the action buttons, and a conditional reply lists matching students as buttons
 * that fill the id and search again. Late and early pickup each take two taps: the first relabels
 * the button and shows the reason field, the second sends the request with the student_id kept
 * from the last search. WebTasks runs each request off the main thread and updates the screen in
 * onPostExecute, cancelActions returns the screen to its search state, and the back button does
 * not close the screen.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

import org.solnobex.ibeams.tools.Tools;
import org.solnobex.ibeams.tools.WebServiceTools;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentKiosk extends Activity implements View.OnClickListener {
    Button btnSearch, btnAdmin, btnPickupEarly, btnLate, btnCancel;
    LinearLayout llSelectStudents;
    EditText postcode, studentID, surname, txtReason;
    String strPostCode;
    TextView tvRes;
    /**
     * Id of the student from the last search; late and early pickup send this value, and
     * cancelActions clears it.
     */
    String student_id;
    SharedPreferences sharedPrefs;
    String ibeamsDomain;
    String http_s;
    ImageView imgLogo;
    ScrollView sv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_kiosk);
        // Full screen hides the status bar so the kiosk shows only this screen.
        this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        sharedPrefs = getSharedPreferences("IBEAMS", MODE_PRIVATE);
        setTitle(getTitle() + " (18.0.0)");
        ibeamsDomain = PreferenceManager.getDefaultSharedPreferences(this).getString("ibeams_domain", "");
        http_s = "https";
        // An empty domain only raises a warning; setup continues and builds the logo URL with an
        // empty host.
        if("".equals(ibeamsDomain)) {
            Toast.makeText(this, "Please specify your IBEAMS domain in settings", Toast.LENGTH_LONG).show();
        } else if(ibeamsDomain.startsWith("192")) {
            http_s = "http";
        }
        tvRes = findViewById(R.id.tvRes);
        btnSearch = findViewById(R.id.btnSearch);
        btnAdmin= findViewById(R.id.btnAdmin);
        btnPickupEarly = findViewById(R.id.btnPickupEarly);
        btnLate = findViewById(R.id.btnLate);
        btnCancel = findViewById(R.id.btnCancel);
        studentID = findViewById(R.id.studentID);
        postcode= findViewById(R.id.txtPostcode);
        surname = findViewById(R.id.surname);
        imgLogo = findViewById(R.id.imgLogo);
        txtReason = findViewById(R.id.txtReason);
        btnSearch.setOnClickListener(this);
        btnLate.setOnClickListener(this);
        btnPickupEarly.setOnClickListener(this);
        btnAdmin.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        llSelectStudents = findViewById(R.id.llSelectStudents);
        sv = findViewById(R.id.sv);

        // The logo URL uses http for hosts starting with 192 or ibeams.tgl and https otherwise;
        // this local variable hides the field of the same name.
        String http_s = "https";
        if(ibeamsDomain.startsWith("192") || ibeamsDomain.startsWith("ibeams.tgl")) {
            http_s = "http";
        }
        new DownloadImageTask(imgLogo)
                .execute(http_s+"://" + ibeamsDomain + "/images/logo200-madrasah.png");
        final View rootView = findViewById(android.R.id.content).getRootView();
        // Hide the logo while the soft keyboard takes up screen space
        rootView.getViewTreeObserver().addOnGlobalLayoutListener
                (
                        new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout()
                            {
                                // A difference above 100 pixels hides the logo and anything else
                                // shows it; e.g. a difference of 0 keeps it visible.
                                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                                Log.e("test", "" + heightDiff);
                                if (heightDiff > 100)
                                {
                                    imgLogo.setVisibility(View.GONE);
                                }
                                else
                                {
                                    imgLogo.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                Tools.hideKeyboard(this);
                new WebTasks().execute("get-student", ibeamsDomain);
                break;
            case R.id.btnLate:
                // The button label doubles as state: the first tap sets CONFIRM LATE, hides early
                // pickup and shows the reason field, and only a tap while that label is shown
                // sends the request. Any other label, such as Late Arrival from cancelActions or
                // LATE ARRIVAL after a failed request, restarts at the first step.
                if (btnLate.getText().equals("CONFIRM LATE")) {
                    new WebTasks().execute("late", ibeamsDomain);
                } else {
                    btnLate.setText("CONFIRM LATE");
                    btnPickupEarly.setVisibility(View.GONE);
                    txtReason.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btnPickupEarly:
                // Same two-step pattern as late arrival, keyed on the CONFIRM EARLY PICKUP label.
                if (btnPickupEarly.getText().equals("CONFIRM EARLY PICKUP")) {
                    new WebTasks().execute("earlypickup", ibeamsDomain);
                } else {
                    btnPickupEarly.setText("CONFIRM EARLY PICKUP");
                    btnLate.setVisibility(View.GONE);
                    txtReason.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btnAdmin:
                // Leaving the kiosk goes through LoginActivity, told by the goTo extra to continue
                // to administration.
                Intent iA = new Intent(this, LoginActivity.class);
                iA.putExtra("goTo", "administration");
                startActivity(iA);
                break;
            case R.id.btnCancel:
                cancelActions();
        }
    }

    /**
     * Returns the screen to the search state: hides all action controls, restores the button
     * labels the confirm checks compare against, and clears the result, id, surname and any
     * student list. The postcode field keeps its text.
     */
    public void cancelActions()     {
        btnPickupEarly.setVisibility(View.GONE);
        btnLate.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        txtReason.setVisibility(View.GONE);
        txtReason.setText("");
        btnPickupEarly.setText("Pickup Early");
        btnLate.setText("Late Arrival");
        tvRes.setText("");
        studentID.setText("");
        surname.setText("");
        student_id = "";
        llSelectStudents.removeAllViews();
        llSelectStudents.setVisibility(View.GONE);
    }

    /**
     * Click handler for a student button from a conditional reply; its tag holds that student's
     * id, which becomes the search id before the lookup is repeated with the current surname and
     * postcode.
     */
    public void loadStudent(View v) {
        studentID.setText(v.getTag().toString());
        llSelectStudents.removeAllViews();
        llSelectStudents.setVisibility(View.GONE);
        new WebTasks().execute("get-student", ibeamsDomain);
    }

    /**
     * One request per instance; params[0] selects the action. Each action posts a JSON body with a
     * task field to the parents endpoint through WebServiceTools.api and returns the raw reply
     * text.
     */
    private class WebTasks extends AsyncTask<String, Void, String> {
        String currentAction = "";
        @Override
        protected String doInBackground(String... params) {
            currentAction = params[0];
            if("get-student".equals(currentAction)) {
                JSONObject data = new JSONObject();
                // The search copies the id field into student_id, so later late or early pickup
                // requests use the id that was searched.
                student_id = studentID.getText().toString();
                strPostCode = postcode.getText().toString();
                try {
                    data.put("task", "get-student-v2");
                    data.put("id", student_id);
                    data.put("surname", surname.getText().toString());
                    data.put("postcode", strPostCode);

                } catch (JSONException e) {

                }
                String result = WebServiceTools.api(ParentKiosk.this, "parents", data);
                Log.e("IBEAMSRES", result);
                return result;
            } else if ("late".equals(currentAction)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("task", "late");
                    data.put("id", student_id);
                    // The reason field is sent as typed, even when empty.
                    data.put("reason", txtReason.getText());
                } catch (JSONException e) {

                }
                String result = WebServiceTools.api(ParentKiosk.this, "parents", data);
                return result;
            } else if ("earlypickup".equals(currentAction)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("task", "earlypickup");
                    data.put("id", student_id);
                    data.put("reason", txtReason.getText());
                } catch (JSONException e) {

                }
                String result = WebServiceTools.api(ParentKiosk.this, "parents", data);
                return result;
            } else {
                // Unknown actions return an empty string without making a request.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("RES", result);
            if("get-student".equals(currentAction)) {
                String strMsg = "";
                // An empty reply is reported as not found; any other reply must be JSON with a
                // type field.
                if("".equals(result)) {
                    strMsg = "Student not found. Please ensure the spelling is correct and student ID matches.";
                } else {
                    try {
                        JSONObject ret = new JSONObject(result);
                        if(ret.getString("type").equals("success")) {
                            // data arrives as a string holding JSON, so it is parsed a second
                            // time; it needs student_name, student_surname and classes.
                            JSONObject data = new JSONObject(ret.getString("data"));
                            strMsg = data.getString("student_name") +" "+data.getString("student_surname") + "\n\nClasses: " + data.getString("classes");
                            btnLate.setVisibility(View.VISIBLE);
                            btnPickupEarly.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);
                            tvRes.setVisibility(View.VISIBLE);
                        } else if(ret.getString("type").equals("conditional")) {

                            JSONObject data = new JSONObject(ret.getString("data"));
                            // Here data holds a students array, again encoded as a string, and
                            // each entry adds one full-width button with a 2-pixel margin.
                            JSONArray students = new JSONArray(data.getString("students"));
                            llSelectStudents.removeAllViews();
                            for (int i = 0 ; i < students.length(); i++) {
                                JSONObject student = students.getJSONObject(i);
                                Button btnStudent = new Button(ParentKiosk.this);
                                btnStudent.setText(student.getString("student_name") +" "+student.getString("student_surname") + "\n" + student.getString("classes"));
                                btnStudent.setBackgroundColor(Color.WHITE);
                                btnStudent.setTextColor(Color.BLACK);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                params.setMargins(2,2,2,2);
                                btnStudent.setLayoutParams(params);
                                // The tag carries the student id that loadStudent reads.
                                btnStudent.setTag(student.getString("student_id"));
                                llSelectStudents.addView(btnStudent);
                                btnStudent.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadStudent(v);
                                    }
                                });
                            }
                            // Action buttons stay hidden until one student is chosen, while Cancel
                            // stays visible so the list can be dismissed.
                            strMsg = "Please select the student you are reporting:";
                            llSelectStudents.setVisibility(View.VISIBLE);
                            btnLate.setVisibility(View.GONE);
                            btnPickupEarly.setVisibility(View.GONE);
                            btnCancel.setVisibility(View.VISIBLE);
                            tvRes.setVisibility(View.VISIBLE);
                        } else {
                            // Any other type carries a message in data, shown as is, and clears a
                            // previous student list.
                            strMsg = ret.getString("data");
                            llSelectStudents.removeAllViews();
                            llSelectStudents.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // A missing key or malformed reply falls back to a generic message.
                        e.printStackTrace();
                        Log.e("IBEAMSRES", e.getMessage());
                        strMsg = "An unknown error occurred. Please try again.";
                    }
                }
                tvRes.setText(strMsg);
            } else if("late".equals(currentAction)) {
                try {
                    JSONObject ret = new JSONObject(result);
                    if(ret.getString("type").equals("success")) {
                        // cancelActions clears tvRes, so the success text is set after it.
                        cancelActions();
                        tvRes.setText("Student marked as late successfully.");
                    } else {
                        // A non-success reply is appended below the shown student details, and the
                        // label reset makes the next tap start the confirm step again; the reason
                        // field stays visible.
                        tvRes.setText(tvRes.getText() +"\n\nStudent has no register at the moment.");
                        btnLate.setText("LATE ARRIVAL");
                        btnPickupEarly.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, including an empty one, leaves the confirm state
                    // as it is and appends a retry note.
                    e.printStackTrace();
                    Log.e("JSON", e.getMessage());
                    tvRes.setText(tvRes.getText() + "\n\nLate arrival not recorded. Please try again.");
                }
            } else if("earlypickup".equals(currentAction)) {
                try {
                    JSONObject ret = new JSONObject(result);
                    if(ret.getString("type").equals("success")) {
                        cancelActions();
                        tvRes.setText("Student marked as picked up early.");
                    } else {
                        // Unlike the late branch, this branch also hides the reason field.
                        tvRes.setText(tvRes.getText() +"\n\nStudent has no register at the moment.");
                        btnPickupEarly.setText("PICKUP EARLY");
                        btnLate.setVisibility(View.VISIBLE);
                        txtReason.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("JSON", e.getMessage());
                    tvRes.setText(tvRes.getText() + "\n\nEarly pickup not recorded. Please try again.");
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Not calling super keeps the back button from closing the kiosk.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this,
                "Only admins can exit the app from Administration screen",Toast.LENGTH_SHORT).show();

    }
    /**
     * Loads a remote image into the given ImageView on a background thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap btmp = null;
            try {
                // Any exception, or data BitmapFactory cannot decode, yields a null bitmap.
                InputStream in = new URL(urldisplay).openStream();
                btmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return btmp;
        }

        /**
         * A null bitmap clears the view, so the logo stays empty after a failed download.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            bmImage.setAdjustViewBounds(true);
        }
    }
}
