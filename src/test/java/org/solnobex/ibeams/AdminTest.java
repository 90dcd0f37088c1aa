/*
 * Tests the two admin selection screens under Robolectric, using the test data file stored in
 * IBEAMS before MainActivity is built. Each test unticks one row, saves, and checks both the saved
 * JSON array of IDs and that the register or the teacher logger now shows fewer entries. It then
 * stores a PIN directly in IBEAMS and deletes it through the screen's context menu.
 */
package org.solnobex.ibeams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The admin screens that choose which classes and which teachers this device shows. */
public class AdminTest extends AppTest {
    Activity main;

    @Before
    public void synchronised() {
        loadIbeamsData();
        // Built after the data is stored, so every screen opened from it reads the loaded data.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Long-presses a row of the list and picks "Remove PIN". */
    static void removePin(Activity screen, ListView list, int row) {
        // The anonymous menu item supplies the info a real long-press would: the row's view as
        // target, and the row number as both position and id.
        screen.onContextItemSelected(new RoboMenuItem(R.id.removePin) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row);
            }
        });
    }

    @Test
    public void whichClassesFiltersTheRegisterAndRemovesAPin() {
        RegisterAdminWhichClasses admin = open(main, R.id.btnWhichClasses, RegisterAdminWhichClasses.class);
        ListView list = admin.findViewById(R.id.lstSMS);
        // Three classes in the test data; unticking row 1 leaves IDs 10 and 12 and drops the
        // middle class.
        assertEquals(3, list.getChildCount());
        list.getChildAt(1).findViewById(R.id.chkClass).performClick();
        admin.findViewById(R.id.btnSendSMS).performClick();
        assertTrue(admin.isFinishing());
        assertEquals("[\"10\",\"12\"]", ibeams().getString("whichClasses", ""));
        LinearLayout classes = open(main, R.id.btnRegister, RegisterClassSelectActivity.class).findViewById(R.id.llClasses);
        assertEquals(2, classes.getChildCount());

        ibeams().edit().putString("pin2", "secret").commit();
        admin = open(main, R.id.btnWhichClasses, RegisterAdminWhichClasses.class);
        list = admin.findViewById(R.id.lstSMS);
        // The reopened screen restores the saved filter, so row 1 starts unticked.
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.chkClass)).isChecked());
        // Picking row 2 deletes pin2, so the key comes from the row's data, not from its index.
        removePin(admin, list, 2);
        assertFalse(ibeams().contains("pin2"));
    }

    @Test
    public void whichTeachersFiltersTheLoggerAndRemovesAPin() {
        TeacherLogsWhichTeachers admin = open(main, R.id.btnWhichTeachers, TeacherLogsWhichTeachers.class);
        ListView list = admin.findViewById(R.id.lstTeachers);
        // Two teachers in the test data; unticking row 0 leaves only teacher 2.
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.chkTeacher).performClick();
        admin.findViewById(R.id.btnSaveTeachers).performClick();
        assertEquals("[\"2\"]", ibeams().getString("whichTeachers", ""));
        TeacherLogger logger = open(main, R.id.btnTeacherLogger, TeacherLogger.class);
        LinearLayout column = logger.findViewById(R.id.llCol1);
        // With one teacher left, the first column holds a single button and the second column
        // none.
        assertEquals(1, column.getChildCount());
        assertEquals("Yusuf Patel", ((Button) column.getChildAt(0)).getText().toString());
        assertEquals(0, ((LinearLayout) logger.findViewById(R.id.llCol2)).getChildCount());

        ibeams().edit().putString("pin1", "secret").commit();
        admin = open(main, R.id.btnWhichTeachers, TeacherLogsWhichTeachers.class);
        removePin(admin, admin.findViewById(R.id.lstTeachers), 0);
        assertFalse(ibeams().contains("pin1"));
    }
}
