/*
 * Clicks each launcher button except sync and checks through the Robolectric shadow which activity
 * each click started. The buttons and screens arrays are paired by index.
 */
package org.solnobex.ibeams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherOpensEveryScreen() {
        loadIbeamsData();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btnRegister, R.id.btnParentKiosk, R.id.btnTeacherLogger, R.id.btnWhichClasses,
                R.id.btnWhichTeachers, R.id.btnSMSSender, R.id.btnSettings, R.id.btnLogin};
        Class<?>[] screens = {RegisterClassSelectActivity.class, ParentKiosk.class, TeacherLogger.class,
                RegisterAdminWhichClasses.class, TeacherLogsWhichTeachers.class, SMSSender.class,
                SettingsActivity.class, LoginActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // click just made.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
