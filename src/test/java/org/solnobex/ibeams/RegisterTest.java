/*
 * Drives the register flow under Robolectric: the class list, TeacherPinActivity,
 * RegisterSessionActivity and RegisterActivity, using the test data file loaded before each test.
 * The helpers open the class list from a new MainActivity, tap rows, type PINs digit by digit and
 * read row texts. The inherited started asserts and builds the next screen from the intent that
 * was recorded. Stored PINs appear in IBEAMS only some time after the PIN screen moves on, so
 * tests poll for pinN with waitFor.
 */
package org.solnobex.ibeams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Taking a register: the class list, the teacher's PIN, today's session and the register itself. */
public class RegisterTest extends AppTest {
    /**
     * Indexed by digit, so PIN_BUTTONS[3] is the button for 3.
     */
    static final int[] PIN_BUTTONS = {R.id.pinBtn0, R.id.pinBtn1, R.id.pinBtn2, R.id.pinBtn3, R.id.pinBtn4,
            R.id.pinBtn5, R.id.pinBtn6, R.id.pinBtn7, R.id.pinBtn8, R.id.pinBtn9};

    @Before
    public void synchronised() {
        loadIbeamsData();
    }

    RegisterClassSelectActivity classList() {
        // A new MainActivity on each call, so its shadow holds only the intent from this click.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return open(main, R.id.btnRegister, RegisterClassSelectActivity.class);
    }

    LinearLayout rows(RegisterClassSelectActivity classList) {
        return classList.findViewById(R.id.llClasses);
    }

    /** Taps the class list's row and opens the screen it leads to. */
    static <T extends Activity> T tapClass(RegisterClassSelectActivity classList, int row, Class<T> screen) {
        ((LinearLayout) classList.findViewById(R.id.llClasses)).getChildAt(row).performClick();
        // Which screen a row opens depends on settings: TeacherPinActivity by default,
        // RegisterSessionActivity once teacher_pin is false.
        return started(classList, screen);
    }

    static void enterPin(Activity pinScreen, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' maps '0' to '9' onto 0 to 9; any other character would index outside the
            // array.
            pinScreen.findViewById(PIN_BUTTONS[digit - '0']).performClick();
        }
    }

    static String rowText(LinearLayout rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void classListShowsEveryClassAndOpensThePin() {
        RegisterClassSelectActivity classList = classList();
        // Unfiltered, all three classes appear; in each row txtRecipient holds the class name and
        // txtSMSmessage the teacher.
        assertEquals(3, rows(classList).getChildCount());
        assertEquals("Year 2", rowText(rows(classList), 1, R.id.txtRecipient));
        assertEquals("Yusuf Patel", rowText(rows(classList), 1, R.id.txtSMSmessage));
        TeacherPinActivity pin = tapClass(classList, 0, TeacherPinActivity.class);
        // The tapped row's class ID, teacher ID and class name are handed to the PIN screen.
        assertEquals("10", pin.classID);
        assertEquals("1", pin.teacherID);
        assertEquals("Year 1", pin.className);
    }

    @Test
    public void classFilterAndInitialsOfFemaleTeachers() {
        // Extra spaces around the teacher's name check that empty parts are skipped: " Amina
        // Rahman" must still give "A. R. ".
        ibeams().edit().putString("whichClasses", "[\"10\",\"12\"]")
                .putString("ibeamsData", ibeams().getString("ibeamsData", "").replace("Amina Rahman", " Amina  Rahman")).commit();
        settings().edit().putBoolean("pref_hide_female_name", true).commit();
        LinearLayout rows = rows(classList());
        // The filter leaves out Year 2, so Hifz Evening moves up to row 1 and its male teacher's
        // full name is kept.
        assertEquals(2, rows.getChildCount());
        assertEquals("Year 1", rowText(rows, 0, R.id.txtRecipient));
        assertEquals("A. R. ", rowText(rows, 0, R.id.txtSMSmessage));
        assertEquals("Hifz Evening", rowText(rows, 1, R.id.txtRecipient));
        assertEquals("Yusuf Patel", rowText(rows, 1, R.id.txtSMSmessage));
    }

    @Test
    public void newPinIsStoredEncryptedAndThenVerified() {
        TeacherPinActivity pin = tapClass(classList(), 1, TeacherPinActivity.class);
        // No PIN is stored for this teacher yet, so the screen first asks for a new PIN and then
        // for its confirmation.
        assertEquals("SET NEW PIN", pin.txtPinTitle.getText().toString());
        enterPin(pin, "1234");
        assertEquals("CONFIRM NEW PIN", pin.txtPinTitle.getText().toString());
        enterPin(pin, "1234");
        assertEquals("PIN saved. Please remember your PIN", ShadowToast.getTextOfLatestToast());
        // A confirmed new PIN moves straight on to the session screen for the same class.
        RegisterSessionActivity sessions = started(pin, RegisterSessionActivity.class);
        assertEquals("Year 2", sessions.tvClassName.getText().toString());
        // The stored value must not contain the typed digits as plain text.
        waitFor(() -> ibeams().contains("pin2"));
        assertFalse(ibeams().getString("pin2", "").contains("1234"));

        pin = tapClass(classList(), 1, TeacherPinActivity.class);
        TeacherPinActivity verifying = pin;
        // Typing starts only after the stored PIN has been loaded into myPin.
        waitFor(() -> verifying.myPin != null);
        enterPin(pin, "1234");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        started(pin, RegisterSessionActivity.class);
    }

    @Test
    public void pinMismatchWrongPinAndMasterPin() {
        TeacherPinActivity pin = tapClass(classList(), 0, TeacherPinActivity.class);
        enterPin(pin, "1234");
        // A confirmation that differs resets the title to ENTER NEW PIN and starts no screen.
        enterPin(pin, "4321");
        assertEquals("Pins do not match. Please start again...", ShadowToast.getTextOfLatestToast());
        assertEquals("ENTER NEW PIN", pin.txtPinTitle.getText().toString());
        assertNull(shadowOf(pin).getNextStartedActivity());
        enterPin(pin, "5555");
        enterPin(pin, "5555");
        // Discards the session screen's intent; only the stored pin1 matters for the rest of the
        // test.
        shadowOf(pin).getNextStartedActivity();
        waitFor(() -> ibeams().contains("pin1"));

        TeacherPinActivity verifying = tapClass(classList(), 0, TeacherPinActivity.class);
        waitFor(() -> verifying.myPin != null);
        enterPin(verifying, "0000");
        assertEquals("Incorrect pin. Please try again", ShadowToast.getTextOfLatestToast());
        // A wrong PIN clears the typed digits and opens nothing.
        assertEquals("", verifying.txtPW.getText().toString());
        assertNull(shadowOf(verifying).getNextStartedActivity());

        // The master PIN is accepted even though pin1 holds 5555, and no wait on myPin is made
        // before typing it.
        settings().edit().putString("pref_master_pin", "9876").commit();
        TeacherPinActivity master = tapClass(classList(), 0, TeacherPinActivity.class);
        enterPin(master, "9876");
        assertEquals("Master Pin Access Successful", ShadowToast.getTextOfLatestToast());
        started(master, RegisterSessionActivity.class);
    }

    @Test
    public void sessionsOfToday() {
        // With teacher_pin false, rows skip the PIN screen and open RegisterSessionActivity
        // directly.
        settings().edit().putBoolean("teacher_pin", false).commit();
        RegisterSessionActivity two = tapClass(classList(), 2, RegisterSessionActivity.class);
        LinearLayout buttons = two.findViewById(R.id.LLsessions);
        // The third class has two sessions today, and the second button leads to class timing 122.
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(1).performClick();
        assertEquals("122", started(two, RegisterActivity.class).classTimingID);

        RegisterSessionActivity one = tapClass(classList(), 0, RegisterSessionActivity.class);
        // With a single session today, the screen finishes itself and opens the register for
        // timing 101 without a button press.
        assertTrue(one.isFinishing());
        assertEquals("101", started(one, RegisterActivity.class).classTimingID);

        RegisterSessionActivity none = tapClass(classList(), 1, RegisterSessionActivity.class);
        // With no session today, a toast is shown and nothing is started.
        assertEquals("There are no classes for today.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void registerIsSavedAndReopenedInEditMode() throws Exception {
        TeacherPinActivity pin = tapClass(classList(), 0, TeacherPinActivity.class);
        enterPin(pin, "1234");
        enterPin(pin, "1234");
        RegisterActivity register = started(started(pin, RegisterSessionActivity.class), RegisterActivity.class);
        // No register has been saved today for timing 101, so it opens in new mode.
        assertFalse(register.editMode);
        LinearLayout students = register.findViewById(R.id.llStudents);
        assertEquals("Bilal Khan", rowText(students, 1, R.id.txtStudent));
        // each row's late switch has the id 5000 followed by its row
        students.findViewById(50000).performClick();
        // Row 0 was left ticked and reads present 1 below, so ticks start on; this click turns row
        // 1 to absent.
        students.getChildAt(1).findViewById(R.id.chkPresent).performClick();
        register.findViewById(R.id.btnSave).performClick();
        assertTrue(register.isFinishing());

        // A register is keyed by class timing ID and today's date, as register_101_ followed by
        // yyyy-MM-dd.
        String key = "register_101_" + DateFormat.format("yyyy-MM-dd", new Date());
        JSONArray saved = new JSONArray(ibeams().getString(key, "[]"));
        assertEquals("1001", saved.getJSONObject(0).getString("student_id"));
        // Row 0 is present and late (1 and 1); row 1 is absent and not late (0 and 0).
        assertEquals(1, saved.getJSONObject(0).getInt("present"));
        assertEquals(1, saved.getJSONObject(0).getInt("late"));
        assertEquals(0, saved.getJSONObject(1).getInt("present"));
        assertEquals(0, saved.getJSONObject(1).getInt("late"));

        // a student joins the class after today's register was taken
        settings().edit().putBoolean("teacher_pin", false).commit();
        // Inserts Omar Ali with ID 1005 after Bilal Khan, so the saved register has no entry for
        // him.
        ibeams().edit().putString("ibeamsData", ibeams().getString("ibeamsData", "")
                .replace("\"1003\":\"Bilal Khan\"", "\"1003\":\"Bilal Khan\",\"1005\":\"Omar Ali\"")).commit();
        RegisterActivity again = started(tapClass(classList(), 0, RegisterSessionActivity.class), RegisterActivity.class);
        // Today's key exists, so the register opens in edit mode with the saved ticks and switches
        // restored.
        assertTrue(again.editMode);
        students = again.findViewById(R.id.llStudents);
        assertTrue(((Switch) students.findViewById(50000)).isChecked());
        assertFalse(((CheckBox) students.getChildAt(1).findViewById(R.id.chkPresent)).isChecked());
        // The new student appears as row 2, after the two rows that were saved.
        assertEquals("Omar Ali", rowText(students, 2, R.id.txtStudent));
        again.findViewById(R.id.btnSave).performClick();
        // Saving again adds the new student as entry 2.
        assertEquals("1005", new JSONArray(ibeams().getString(key, "[]")).getJSONObject(2).getString("student_id"));
        // allregisters lists the key once, although the register was saved twice.
        assertEquals("[\"" + key + "\"]", ibeams().getString("allregisters", ""));
    }
}
