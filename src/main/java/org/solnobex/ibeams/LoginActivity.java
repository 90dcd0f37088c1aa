/*
 * Shows a username and password form. A click hides the keyboard and starts a WebTasks AsyncTask,
 * which posts both fields to the login endpoint off the main thread. onPostExecute reads the JSON
 * reply on the main thread. A success reply stores the data string and finishes the screen; any
 * other reply shows its data text in tvLoginMsg.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.solnobex.ibeams.tools.Tools;
import org.solnobex.ibeams.tools.WebServiceTools;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin login. The server issues a uuid, stored as IBuuid, that every later server call carries.
 * With goTo "administration" a successful login opens MainActivity.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    EditText etUsername, etPassword;
    TextView tvLoginMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        tvLoginMsg = findViewById(R.id.tvLoginMsg);
        findViewById(R.id.btnLogin).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Tools.hideKeyboard(this);
        new WebTasks().execute(etUsername.getText().toString(), etPassword.getText().toString());
    }

    private class WebTasks extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            JSONObject data = new JSONObject();
            try {
                data.put("username", params[0]);
                data.put("password", params[1]);
            } catch (JSONException e) { }
            return WebServiceTools.api(LoginActivity.this, "login", data);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject ret = new JSONObject(result);
                if (ret.getString("type").equals("success")) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                    editor.putString("IBuuid", ret.getString("data"));
                    // commit writes synchronously, so IBuuid is stored before MainActivity or any
                    // later call reads it.
                    editor.commit();
                    // Without this extra the screen only finishes and returns to whichever screen
                    // launched it.
                    if ("administration".equals(getIntent().getStringExtra("goTo"))) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    }
                    finish();
                } else {
                    tvLoginMsg.setText(ret.getString("data"));
                }
            } catch (JSONException e) {
                // An empty string from a failed call makes new JSONObject throw and lands here,
                // and so does a reply that lacks type or data.
                tvLoginMsg.setText("Unable to reach your server. Please check your IBEAMS domain and try again.");
            }
        }
    }
}
