package org.solnobex.ibeams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solnobex.ibeams.tools.WebServiceTools;

import schoolserver.SchoolServer;

/**
 * What the app's tests share: its preferences, the stand-in school server, opening the next
 * screen, waiting for AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    SchoolServer server;

    /** Starts the stand-in school server and points ibeams_domain at it. */
    void startServer() throws Exception {
        server = new SchoolServer(0);
        settings().edit().putString("ibeams_domain", "localhost:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Logs this device in as the school's admin, as LoginActivity does. */
    void login() throws JSONException {
        JSONObject admin = new JSONObject().put("username", "admin").put("password", "madrasah-admin");
        settings().edit().putString("IBuuid", new JSONObject(WebServiceTools.api(app, "login", admin))
                .getString("data")).commit();
    }

    SharedPreferences ibeams() {
        return app.getSharedPreferences("IBEAMS", Context.MODE_PRIVATE);
    }

    SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Stores the test data file as the synchronised school data. */
    void loadIbeamsData() {
        InputStream in = getClass().getResourceAsStream("/ibeamsData.json");
        ibeams().edit().putString("ibeamsData", new Scanner(in, "UTF-8").useDelimiter("\\A").next()).commit();
    }

    /** Clicks a view of one screen and starts the screen that the click opened. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        return started(from, screen);
    }

    static <T extends Activity> T started(Activity from, Class<T> screen) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds: AsyncTasks work on real threads. */
    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void waitForText(TextView view, String text) {
        waitFor(() -> text.equals(view.getText().toString()));
    }
}
