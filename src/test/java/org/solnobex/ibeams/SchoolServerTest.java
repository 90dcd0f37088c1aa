/*
 * Runs the app against a local SchoolServer started before each test, with a new MainActivity.
 * Clicks lead to real network calls on AsyncTask threads, so every check after a click polls with
 * waitFor or waitForText. Tests that need school data first call login, which stores IBuuid, and
 * then synchronise. The assertions read what the server recorded in uuids, teacherLogs and marks.
 */
package org.solnobex.ibeams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Login, synchronising and the two kiosks, against the stand-in school server. */
public class SchoolServerTest extends AppTest {
    Activity main;

    @Before
    public void start() throws Exception {
        startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void synchronise() {
        main.findViewById(R.id.btnSync).performClick();
        // Nothing else in these tests writes ibeamsData, so its presence marks the end of the sync
        // task.
        waitFor(() -> ibeams().contains("ibeamsData"));
    }

    @Test
    public void adminButtonOfAKioskLogsInToAdministration() {
        ParentKiosk kiosk = open(main, R.id.btnParentKiosk, ParentKiosk.class);
        // The successful login below must start MainActivity, which shows that the kiosk's admin
        // button passes goTo administration.
        LoginActivity login = open(kiosk, R.id.btnAdmin, LoginActivity.class);
        login.etUsername.setText("admin");
        login.etPassword.setText("guess");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password keeps the screen open and shows the server's message.
        waitForText(login.tvLoginMsg, "Wrong user name or password.");
        assertFalse(login.isFinishing());

        login.etPassword.setText("madrasah-admin");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        started(login, MainActivity.class);
        // The stored IBuuid must be one that the server issued.
        assertTrue(server.uuids.contains(settings().getString("IBuuid", "")));
    }

    @Test
    public void synchroniseFetchesTheSchoolsData() throws Exception {
        main.findViewById(R.id.btnSync).performClick();
        // Not logged in yet, so the sync reply is an error: its message is shown as a toast and
        // nothing is stored.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This device is not logged in. Please log in from Administration.", ShadowToast.getTextOfLatestToast());
        assertFalse(ibeams().contains("ibeamsData"));

        login();
        synchronise();
        assertEquals("Data synchronised successfully.", ShadowToast.getTextOfLatestToast());
        LinearLayout classes = open(main, R.id.btnRegister, RegisterClassSelectActivity.class).findViewById(R.id.llClasses);
        assertEquals(3, classes.getChildCount());
        assertEquals("Hifz Evening", ((TextView) classes.getChildAt(2).findViewById(R.id.txtRecipient)).getText().toString());
    }

    static boolean green(View button) {
        // A button counts as green when its background was created from the green_button drawable.
        return shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.green_button;
    }

    @Test
    public void teacherLoggerShowsTodaysLogsAndLogsATeacherIn() throws Exception {
        login();
        synchronise();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Gives teacher 2 a log for today on the server, keyed as teacher ID, @, and the date.
        server.teacherLogs.put("2@" + today, "16:45");
        TeacherLogger logger = open(main, R.id.btnTeacherLogger, TeacherLogger.class);
        // The keys btn1 and btn2 match teacher IDs 1 and 2.
        Button amina = logger.findViewById(logger.teacherButtons.get("btn1"));
        Button yusuf = logger.findViewById(logger.teacherButtons.get("btn2"));
        // Yusuf's button turns green only after the logger's fetch of today's logs has returned.
        waitFor(() -> green(yusuf));
        assertFalse(green(amina));

        amina.performClick();
        // Peeked before started consumes it, so the result can be delivered against this same
        // request.
        Intent request = shadowOf(logger).peekNextStartedActivityForResult().intent;
        TeacherPinActivity pin = started(logger, TeacherPinActivity.class);
        RegisterTest.enterPin(pin, "2468");
        // Amina has no PIN yet, so the PIN is set and then confirmed.
        RegisterTest.enterPin(pin, "2468");
        assertTrue(pin.isFinishing());
        // Delivers the PIN screen's result to the logger, which then logs the teacher in on the
        // server.
        shadowOf(logger).receiveResult(request, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        waitFor(() -> green(amina));
        assertEquals("Successfully logged in.", ShadowToast.getTextOfLatestToast());
        // The login is recorded under 1@ followed by today's date.
        assertTrue(server.teacherLogs.containsKey("1@" + today));
    }

    ParentKiosk kioskFindingBilal() {
        ParentKiosk kiosk = open(main, R.id.btnParentKiosk, ParentKiosk.class);
        kiosk.studentID.setText("1003");
        kiosk.surname.setText("khan");
        kiosk.btnSearch.performClick();
        // Lowercase khan still finds Bilal Khan.
        waitForText(kiosk.tvRes, "Bilal Khan\n\nClasses: Year 1");
        return kiosk;
    }

    @Test
    public void parentKioskFindsStudentsAndMarksLate() throws Exception {
        login();
        ParentKiosk kiosk = kioskFindingBilal();
        // The logo loads in the background; the test waits until it has a bitmap.
        waitFor(() -> kiosk.imgLogo.getDrawable() != null && ((BitmapDrawable) kiosk.imgLogo.getDrawable()).getBitmap() != null);
        kiosk.btnLate.performClick();
        // The first Late press only shows the reason field; the second press sends the mark.
        assertEquals(View.VISIBLE, kiosk.txtReason.getVisibility());
        kiosk.txtReason.setText("Bus was late");
        kiosk.btnLate.performClick();
        waitForText(kiosk.tvRes, "Student marked as late successfully.");
        // The server's first recorded mark holds the task, the student ID and the reason.
        JSONObject mark = server.marks.get(0);
        assertEquals("late", mark.getString("task"));
        assertEquals("1003", mark.getString("id"));
        assertEquals("Bus was late", mark.getString("reason"));

        kiosk.surname.setText("Hussain");
        kiosk.postcode.setText("le1 5ab");
        kiosk.btnSearch.performClick();
        waitForText(kiosk.tvRes, "Please select the student you are reporting:");
        // Surname with postcode matches two students, so a pick list appears; the lowercase
        // postcode still matches.
        assertEquals(2, kiosk.llSelectStudents.getChildCount());
        kiosk.llSelectStudents.getChildAt(1).performClick();
        waitForText(kiosk.tvRes, "Maryam Hussain\n\nClasses: Year 2");

        kiosk.btnCancel.performClick();
        kiosk.surname.setText("Nobody");
        kiosk.btnSearch.performClick();
        waitForText(kiosk.tvRes, "Student not found. Please ensure the spelling is correct and student ID matches.");
        // When no student is found, the Late button is hidden.
        assertEquals(View.GONE, kiosk.btnLate.getVisibility());
    }

    @Test
    public void parentKioskSaysWhenLateOrEarlyPickupIsNotRecorded() throws Exception {
        login();
        ParentKiosk late = kioskFindingBilal();
        ParentKiosk early = kioskFindingBilal();
        late.btnLate.performClick();
        early.btnPickupEarly.performClick();
        // Each first press only prepares its action; with the server stopped, the second press
        // fails and the failure text is appended below the student details.
        server.stop();
        late.btnLate.performClick();
        waitForText(late.tvRes, "Bilal Khan\n\nClasses: Year 1\n\nLate arrival not recorded. Please try again.");
        early.btnPickupEarly.performClick();
        waitForText(early.tvRes, "Bilal Khan\n\nClasses: Year 1\n\nEarly pickup not recorded. Please try again.");
    }
}
