/*
 * Drives the app's SMS features against the school server: registering this device as the SMS
 * sender from Settings, sending the queue from the SMS Sender screen with its delay between
 * messages, and sending on a push, either by listed ids or in batches. Setup fakes the phone's SMS
 * service, starts the server, logs in and builds the main screen. Each test then checks what
 * Robolectric's SmsManager shadow last sent and what the server recorded in its SMS states, its
 * sender and its done-report count.
 */
package org.solnobex.ibeams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The school's SMS: the SMS-sender setting, the SMS queue screen and push-started sending. */
public class SmsTest extends AppTest {
    Activity main;

    @Before
    public void start() throws Exception {
        // Robolectric's phone has no SMS service on SDK 35: give it one, so that divideMessage works
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (p, m, a) -> m.getName().equals("getPreferredSmsSubscription") ? 1
                        : m.getName().equals("asBinder") ? new Binder()
                        : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
        // With the handle cache on, TelephonyManager hands out the cached sISms set next instead
        // of looking the service up, so SmsManager reaches the proxy.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", sms);
        startServer();
        login();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The shadow keeps only the latest multipart send, so this is null until something is sent.
     */
    static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /**
     * Reads the server's queue live, so entries a test appends later are seen too; r is the
     * recipient and m the text.
     */
    JSONObject message(int index) throws Exception {
        return server.school.getJSONArray("sms").getJSONObject(index);
    }

    @Test
    public void smsSenderBoxRegistersThisDevice() {
        SettingsActivity settings = open(main, R.id.btnSettings, SettingsActivity.class);
        // Item 1 of the settings list is the SMS-sender box, and each click toggles it.
        settings.getListView().performItemClick(null, 1, 0);
        // Registration is done once the token the screen holds equals the sender the server
        // stored.
        waitFor(() -> settings.token != null && settings.token.equals(server.smsSender));
        assertTrue(settings.pref_sms.isChecked());

        settings.getListView().performItemClick(null, 1, 0);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Success - This device will no longer"));
        assertNull(server.smsSender);
        assertFalse(settings.pref_sms.isChecked());

        // The server never issued this IBuuid, so it answers with its not-logged-in error and the
        // box stays unchecked.
        settings().edit().putString("IBuuid", "unknown").commit();
        settings.getListView().performItemClick(null, 1, 0);
        waitFor(() -> "Unable to register device. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.pref_sms.isChecked());
        assertNull(server.smsSender);
    }

    @Test
    public void smsQueueSendsEachMessageWithTheDelay() throws Exception {
        // A delay of 2 spaces the sends 2000 ms apart, the first also after 2000 ms: message 0 at
        // 2000, 1 at 4000, 2 at 6000.
        settings().edit().putString("pref_sms_delay", "2").commit();
        SMSSender sender = open(main, R.id.btnSMSSender, SMSSender.class);
        waitForText(sender.txtSMSstatus, "Queue Loaded. Ready to send...");
        assertEquals(3, sender.lstSMS.getAdapter().getCount());
        sender.btnSendSMS.performClick();
        // Pass i idles 1900 ms, when the last send must still be message i-1 (none for i = 0),
        // then 100 ms more, when it must be message i with its parts joined back into the full
        // text.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
            assertEquals(i == 0 ? null : message(i - 1).getString("r"), lastSms() == null ? null : lastSms().getDestinationAddress());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(message(i).getString("r"), lastSms().getDestinationAddress());
            assertEquals(message(i).getString("m"), String.join("", lastSms().getParts()));
        }
        assertEquals("Bulk send complete.", sender.txtSMSstatus.getText().toString());
        // Each send is reported back, so the server must end with all three marked sent.
        waitFor(() -> server.smsStates.values().stream().filter("sent"::equals).count() == 3);
        // pressed again, it sends none of the messages already sent
        sender.btnSendSMS.performClick();
        // Ten seconds would cover five more sends at this delay, yet the last address stays
        // message 2's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(message(2).getString("r"), lastSms().getDestinationAddress());
        assertEquals("Bulk send complete.", sender.txtSMSstatus.getText().toString());
        assertTrue(sender.btnSendSMS.isEnabled());

        // A fresh screen finds nothing queued, since every message is now sent, and disables
        // sending.
        SMSSender empty = open(main, R.id.btnSMSSender, SMSSender.class);
        waitFor(() -> empty.txtSMSstatus.getText().toString().startsWith("There are no pending SMS."));
        assertFalse(empty.btnSendSMS.isEnabled());
    }

    static Notification notification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Tests wait on this title because sending goes on after onMessageReceived returns.
     */
    static boolean complete(Context context) {
        return "SMS Send Complete".equals(notification(context).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushWithIdsSendsThoseMessages() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Only messages 1 and 3 are handed out, so the server marks them out, leaves 2 absent and
        // gets one done report.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "ids", "sms_ids", "1,3")));
        waitFor(() -> server.smsDoneReports == 1);
        assertEquals(message(2).getString("r"), lastSms().getDestinationAddress());
        assertEquals("out", server.smsStates.get(1));
        assertEquals("out", server.smsStates.get(3));
        assertNull(server.smsStates.get(2));
        assertTrue(complete(service));
    }

    @Test
    public void pushSendsTheQueueInBatchesUntilItIsEmpty() throws Exception {
        MyFirebaseMessagingService bulk = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Bulk 7 yields two sends; message 1 is not in it and is never handed out.
        bulk.onMessageReceived(new RemoteMessage(Map.of("type", "bulk", "bulk", "7", "totalPending", "2")));
        waitFor(() -> complete(bulk));
        assertEquals(2, bulk.smsSent);
        assertNull(server.smsStates.get(1));

        JSONArray queue = server.school.getJSONArray("sms");
        // Adds 31 copies with ids 4 to 34, each number ending in its id, so 32 are still queued:
        // id 1 plus the 31 new ones.
        for (int id = 4; id <= 34; id++) {
            queue.put(new JSONObject(message(0).toString()).put("id", id).put("r", "+4477009002" + id));
        }
        MyFirebaseMessagingService all = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A push with no type sends the whole queue in batches.
        all.onMessageReceived(new RemoteMessage(Map.of("totalPending", "32")));
        // Read straight after the call, the notification still shows no sends.
        assertEquals("Sent 0 of 32", notification(all).extras.getString(Notification.EXTRA_TEXT));
        waitFor(() -> complete(all));
        assertEquals(32, all.smsSent);
        // The last send is id 34, so its number is the prefix followed by 34.
        assertEquals("+447700900234", lastSms().getDestinationAddress());
        assertEquals(32, notification(all).extras.getInt(Notification.EXTRA_PROGRESS));
        // 2 entries from the bulk plus 32 from this run: every queue entry was handed out.
        assertEquals(34, server.smsStates.size());
        // Unlike the ids push, neither of these sends a done report.
        assertEquals(0, server.smsDoneReports);
    }
}
