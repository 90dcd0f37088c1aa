/*
 * Collects a four-digit teacher PIN from an on-screen keypad. If nothing is stored under "pin"
 * plus the teacher ID in the IBEAMS preferences, it creates a new PIN by asking for it and then
 * for a confirmation. Otherwise it checks the entry against the stored PIN or a master PIN.
 * onCreate reads the intent extras and the stored value, which a background thread decrypts into
 * myPin. onClick appends each digit and, once four are shown, calls doNext for a new PIN or
 * verifyPin otherwise. Both paths then call goToRegister or goToTeacherLogger according to the
 * action extra.
 */
package org.solnobex.ibeams;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import se.simbio.encryption.Encryption;

public class TeacherPinActivity extends Activity implements View.OnClickListener {

	TextView txtPinTitle, tvPinDesc, txtPW;
	/**
	 * pinConfirmed marks that the first entry of a new PIN is done, so the next four digits are
	 * the confirmation. settingNewPin is set once in onCreate, when no PIN is stored.
	 */
	Boolean pinConfirmed = false, settingNewPin = false;
	/**
	 * pinEntered and pinConfirmEntered collect digit labels as they are typed. myPin stays null
	 * until the background decrypt in onCreate finishes.
	 */
	String teacherID = null, classID = null, className = null, action = null, myPin = null,
			pinEntered = "", pinConfirmEntered = "", masterPin = null;
	Button pinBtn0, pinBtn1, pinBtn2, pinBtn3, pinBtn4, pinBtn5, pinBtn6,
			pinBtn7, pinBtn8, pinBtn9, btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_pin);

		txtPinTitle = findViewById(R.id.txtPinTitle);
		tvPinDesc = findViewById(R.id.tvPinDesc);
		txtPW = findViewById(R.id.txtPW);

		if (getIntent().hasExtra("class")) {
			classID = getIntent().getStringExtra("class");
			className = getIntent().getStringExtra("class_name");
		}

		teacherID = getIntent().getStringExtra("teacher");
		// With no action extra the screen follows the register flow. An action other than register
		// or teacher-log still checks the PIN but starts no next screen.
		action = getIntent().hasExtra("action") ? getIntent().getStringExtra("action")
				: "register";
        tvPinDesc.setText("register".equals(action) ? R.string.pin_requirement_desc
                : R.string.pin_requirement_teacher_logs_desc);

		SharedPreferences sharedPrefs = getSharedPreferences("IBEAMS", MODE_PRIVATE);
		// An empty result means no PIN has been saved for this teacher, which switches the screen
		// into set-new-PIN mode below.
		final String myPinEnc = sharedPrefs.getString("pin" + teacherID, "");

		masterPin = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_master_pin", "0000");

		if ("".equals(myPinEnc)) {
			txtPinTitle.setText("SET NEW PIN");
			settingNewPin = true;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Encryption encryption = Encryption.getDefault("Key", getResources()
							.getString(R.string.mithu), new byte[16]);

					// decryptOrNull yields null on failure; a typed PIN never equals null, so only
					// the master PIN can then pass.
					myPin = encryption.decryptOrNull(myPinEnc);
				}
			}).start();
		}

		pinBtn0 = findViewById(R.id.pinBtn0);
		pinBtn1 = findViewById(R.id.pinBtn1);
		pinBtn2 = findViewById(R.id.pinBtn2);
		pinBtn3 = findViewById(R.id.pinBtn3);
		pinBtn4 = findViewById(R.id.pinBtn4);
		pinBtn5 = findViewById(R.id.pinBtn5);
		pinBtn6 = findViewById(R.id.pinBtn6);
		pinBtn7 = findViewById(R.id.pinBtn7);
		pinBtn8 = findViewById(R.id.pinBtn8);
		pinBtn9 = findViewById(R.id.pinBtn9);
		btnBack = findViewById(R.id.btnBack);

		pinBtn0.setOnClickListener(this);
		pinBtn1.setOnClickListener(this);
		pinBtn2.setOnClickListener(this);
		pinBtn3.setOnClickListener(this);
		pinBtn4.setOnClickListener(this);
		pinBtn5.setOnClickListener(this);
		pinBtn6.setOnClickListener(this);
		pinBtn7.setOnClickListener(this);
		pinBtn8.setOnClickListener(this);
		pinBtn9.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}

	/**
	 * Runs each time four digits are shown while setting a PIN. The first time it moves to the
	 * confirm step. The second time it compares both entries, saving the encrypted PIN on a worker
	 * thread if they match or clearing every entry if they differ.
	 */
	private void doNext() {
		if (settingNewPin) {
			if (txtPW.getText().length() >= 4) {
				// Clearing the masked display lets the next four presses bring its length back to
				// 4 and call this method again.
				txtPW.setText("");
				if (pinConfirmed) {
					if (pinEntered.equals(pinConfirmEntered)) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								// encrypt the pin
								Encryption encryption = Encryption.getDefault("Key",
										getResources().getString(R.string.mithu), new byte[16]);

								String encrypted = encryption.encryptOrNull(pinEntered);

								SharedPreferences sharedPrefs = getSharedPreferences(
										"IBEAMS", MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPrefs.edit();

								editor.putString("pin" + teacherID, encrypted);
								// commit writes synchronously, which runs here on the worker
								// thread rather than the UI thread.
								editor.commit();

							}
						}).start();
						Toast.makeText(TeacherPinActivity.this,
								"PIN saved. Please remember your PIN", Toast.LENGTH_LONG)
								.show();
                        if ("register".equals(action))
                        {
                            goToRegister();
                        } else if ("teacher-log".equals(action))
                        {
                            goToTeacherLogger();
                        }
					} else {
						Toast.makeText(TeacherPinActivity.this,
								"Pins do not match. Please start again...", Toast.LENGTH_LONG)
								.show();
						pinConfirmed = false;
						pinEntered = "";
						pinConfirmEntered = "";
						txtPinTitle.setText("ENTER NEW PIN");
					}
				} else {
					txtPinTitle.setText("CONFIRM NEW PIN");
					pinConfirmed = true;
				}
			} else {
				Toast.makeText(TeacherPinActivity.this, "PIN must be 4 digits",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Compares the four typed digits first with the decrypted stored PIN, then with the master
	 * PIN. A master PIN of 0000, the default when none is set, is never accepted. On failure both
	 * the display and the typed digits are cleared for another try.
	 */
	private void verifyPin() {
		if (pinEntered.equals(myPin)) {
			Toast.makeText(TeacherPinActivity.this, "Success",
					Toast.LENGTH_SHORT).show();
            if ("register".equals(action))
            {
                goToRegister();
            } else if ("teacher-log".equals(action))
            {
                goToTeacherLogger();
            }
		} else if (pinEntered.equals(masterPin) && !"0000".equals(masterPin)){
            Toast.makeText(TeacherPinActivity.this, "Master Pin Access Successful",
                    Toast.LENGTH_SHORT).show();
            if ("register".equals(action))
            {
                goToRegister();
            } else if ("teacher-log".equals(action))
            {
                goToTeacherLogger();
            }

        } else {
            txtPW.setText("");
            pinEntered = "";
            Toast.makeText(TeacherPinActivity.this,
                    "Incorrect pin. Please try again", Toast.LENGTH_SHORT)
                    .show();
        }
	}

	private void goToRegister() {
		Intent i = new Intent(this, RegisterSessionActivity.class);
		i.putExtra("class", classID);
		i.putExtra("class_name", className);
		startActivity(i);
		finish();
	}

    private void goToTeacherLogger()
    {
        // Returns RESULT_OK to the caller instead of starting a new screen, so the launching
        // activity decides what follows.
        setResult(RESULT_OK, getParentActivityIntent());
        finish();
    }
	@Override
	public void onClick(View v) {
        Button b = (Button) v;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		default:
            // The digit comes from the button's label, so each keypad button's text must be the
            // digit itself.
            String pressedButton = b.getText().toString();
            // While setting a PIN, presses after the first four go to the confirmation. For
            // example, pressing 1,2,3,4 and then 1,2,3,4 gives pinEntered "1234" and
            // pinConfirmEntered "1234".
            if (settingNewPin && pinEntered.length() == 4)
            {
                pinConfirmEntered += pressedButton;
            } else
            {
                pinEntered += pressedButton;
            }
            txtPW.setText(txtPW.getText().toString() + "*");
			// The check uses the masked display length, not the digit strings, so resetting txtPW
			// in doNext and verifyPin is what starts each new group of four.
			if (txtPW.getText().length() == 4) {
				if (settingNewPin) {
					doNext();
				} else {
					verifyPin();
				}
			}
			break;
		}
	}
}
