/*
 * Sends queued SMS messages from the device when a push message arrives, fetching the queue from
 * the server and showing progress in one notification. onMessageReceived reads the host and delay
 * from preferences, then either requests specific messages by id or starts the batch loop.
 * WebTasks fetches on a background thread and hands a non-empty JSON array to sendQueue, which
 * sends one message per Handler tick; in batch mode the end of a batch calls getBatch again, so
 * the loop runs until the server replies with something other than a non-empty array.
 * createNotification must run before updateNotification because it builds the builder that updates
 * reuse.
 */
package org.solnobex.ibeams;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.solnobex.ibeams.tools.SMS;
import org.solnobex.ibeams.tools.WebServiceTools;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Host name read from preferences on each push; combined with http_s to build every request
     * URL.
     */
    String ibeamsDomain;
    String http_s;
    /**
     * Comma-joined ids of messages sent successfully in the current queue, rebuilt from empty at
     * the start of each queue.
     */
    String smsIDs = "";
    /**
     * Total shown in the progress bar: the server's totalPending in batch mode, or the number of
     * ids in a by-id run.
     */
    int totalPendingSMS = 0;
    NotificationManager notificationManager;
    SharedPreferences sharedPrefs;
    /**
     * Count of successful sends; reset to zero only when a run ends with sendingBatches false.
     */
    int smsSent = 0;
    /**
     * Raw JSON array text of the current batch; each entry needs string keys m, r and id, where m
     * and r go to SMS.sendSMS and id is recorded on success.
     */
    String loadedSMSqueue;
    /**
     * Gap between sends in seconds, converted to milliseconds when posted; a non-numeric
     * preference makes parseInt throw.
     */
    int smsDelay = 0;
    Runnable runnableSMS;
    /**
     * True while batches are fetched in a loop; it decides whether the end of a queue fetches
     * again or reports completion.
     */
    Boolean sendingBatches = false;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        ibeamsDomain = sharedPrefs.getString("ibeams_domain", "");
        http_s = "https";
        // Hosts starting with ibeams.tgl are reached over plain http, all others over https.
        if(ibeamsDomain.startsWith("ibeams.tgl")) {
            http_s = "http";
        }
        smsDelay = Integer.parseInt(sharedPrefs.getString("pref_sms_delay", "0"));
        Map<String, String> data = remoteMessage.getData();
        Log.e("IBEAMSDATA", data.toString());
        // The type field picks the mode: ids sends the listed messages once, while bulk and any
        // other value start the batch loop, with the bulk value forwarded only in the bulk case.
        if ("ids".equals(data.get("type"))) {
            sendSMSbyIDs(data.get("sms_ids"));
        } else if ("bulk".equals(data.get("type"))) {
            bulk = data.get("bulk");

            // totalPending must be present and numeric, since parseInt throws otherwise; it only
            // drives the progress display.
            totalPendingSMS = Integer.parseInt(data.get("totalPending"));
            createNotification("Sending queued SMS", "Sent 0 of " + totalPendingSMS);
            sendingBatches = true;
            getBatch();
        } else {
            bulk = "";
            totalPendingSMS = Integer.parseInt(data.get("totalPending"));
            createNotification("Sending queued SMS", "Sent 0 of " + totalPendingSMS);
            sendingBatches = true;
            getBatch();
        }
    }

    /**
     * The ids are split only to count them, e.g. "5,9,12" gives a total of 3; the unsplit string
     * goes to the server, whose reply is handled like a batch.
     */
    private void sendSMSbyIDs(String sms_ids) {
        String[] ids = sms_ids.split(",");
        totalPendingSMS = ids.length;
        createNotification("Sending SMS", "Sent 0 of " + totalPendingSMS);
        new WebTasks().execute("sendByIds", ibeamsDomain, sms_ids);
    }

    /**
     * Each call starts a new background request for up to 30 messages; the reply reaches sendQueue
     * through onPostExecute.
     */
    private void getBatch() {
        new WebTasks().execute("getBatch", ibeamsDomain);
    }

    /**
     * Bulk value from the push, added to batch requests when non-empty.
     */
    String bulk = "";
    String bulktotal = "0";
    private void sendSMS(String strTxtMsg, String to) {

    }
    /**
     * Index of the next entry in loadedSMSqueue; shared with the runnable, which advances it.
     */
    int i= 0;
    /**
     * The Handler binds to the looper of the calling thread, here the one running onPostExecute.
     * Even the first message waits smsDelay: with a delay of 3 and four entries, sends happen at
     * about 3, 6, 9 and 12 seconds.
     */
    private void sendQueue() {
        smsIDs = "";
        try {
            i= 0;
            smsIDs = "";
            final Handler h = new Handler();

            // Sends one queued SMS per run, waiting smsDelay seconds between messages
            runnableSMS = new Runnable() {

                public void run() {
                    try {
                        // The array is reparsed on every tick; a malformed entry throws a
                        // RuntimeException from the callback, outside the try that wraps
                        // scheduling.
                        JSONArray smss = new JSONArray(loadedSMSqueue);
                        JSONObject smsdata = smss.getJSONObject(i);

                        String ret = SMS.sendSMS(smsdata.getString("m"), smsdata.getString("r"));
                        // Only a success reply counts toward progress and adds the id to smsIDs;
                        // other replies are logged and the entry is skipped.
                        if (!"success".equals(ret)) {
                            Log.e("IBEAMSSMSERROR", ret);
                        } else {
                            smsSent++;
                            smsIDs = smsIDs + smsdata.getString("id") + ",";
                        }

                        updateNotification();
                        i++;

                        // Past the last entry: stop scheduling and trim the trailing comma from
                        // the id list.
                        if (i > (smss.length() - 1)) {
                            h.removeCallbacks(runnableSMS);
                            smsIDs = smsIDs.replaceAll(",$", "");
                            // Batch mode clears the index and id list and fetches again; otherwise
                            // pushSMSDone reports the finished run to the server.
                            if (sendingBatches) {
                                i = 0;
                                smsIDs = "";
                                getBatch();
                            } else {
                                sendingBatches = false;
                                smsSent = 0;
                                new WebTasks().execute("pushSMSDone", ibeamsDomain);
                            }
                        } else {
                            // Reposting this same runnable keeps one message in flight at a time.
                            h.postDelayed(this, (smsDelay * 1000));
                        }
                    } catch(JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            h.postDelayed(runnableSMS, (smsDelay * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs one HTTP GET per instance; params[0] is the action and params[1] the host, with
     * params[2] holding the id list for sendByIds.
     */
    private class WebTasks extends AsyncTask<String, Void, String> {
        String currentAction = "";
        String markSent = "";
        @Override
        protected String doInBackground(String... params) {

            currentAction = params[0];
            String fetchUrl = "";
            if ("getBatch".equals(currentAction)) {

                if (!"".equals(smsIDs)) {
                    markSent = "&marksent=" + smsIDs;
                }
                String bulk_query = "";
                if(!"".equals(bulk)) {
                    bulk_query = "&bulk=" + bulk;
                }
                // The batch URL asks for at most 30 messages and carries the stored device uuid,
                // with the bulk value inserted before it when set.
                fetchUrl = http_s + "://" + params[1] + "/api/app-data.php?smsq=1&limit=30"+bulk_query+"&uuid="+sharedPrefs.getString("IBuuid","");

            } else if ("sendByIds".equals(currentAction)) {
                fetchUrl = http_s + "://" + params[1] + "/api/app-data.php?smsq=" + params[2]+"&uuid="+sharedPrefs.getString("IBuuid","");
            } else if ("pushSMSDone".equals(currentAction)) {
                fetchUrl = http_s + "://" + params[1] + "/api/app-data.php?smsq=2&done=1&&uuid="+sharedPrefs.getString("IBuuid","");
            }
            Log.e("IBEAMSAPPLEN", fetchUrl);
            // Unknown actions return an empty string without making a request.
            if (!"".equals(fetchUrl)) {
                return WebServiceTools.getURL(fetchUrl);
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if ("ignore".equals(currentAction)) {
                bulktotal = result;
                createNotification("Sending queued SMS", "Sent 0 of " + bulktotal);
            } else if ("".equals(result)) {
                // An empty reply only refreshes the notification; no further request is made, so
                // the loop stops here.
                updateNotification();
            } else {
                Boolean validJson = true;
                try {
                    JSONObject loadedJSON = new JSONObject(result);
                    // An object, such as the reply to the done request, holds no messages.
                    validJson = false;
                } catch (JSONException e) {
                    try {
                        JSONArray loadedArray = new JSONArray(result);
                        // An empty array: the queue is drained.
                        validJson = loadedArray.length() > 0;
                    } catch (JSONException e1) {
                        validJson = false;
                    }
                }
                // Only a non-empty JSON array starts sending; an object, an empty array or
                // unparsable text is logged and ends the flow for this push.
                if (validJson) {
                    loadedSMSqueue = result;
                    sendQueue();
                } else {
                    Log.d("loadedSMSqueueBAD", result);
                }
            }

        }

        @Override
        protected void onCancelled() {

        }
    }
    NotificationCompat.Builder notificationBuilder;
    /**
     * Called after each send attempt. The title switches to complete once sent reaches the total,
     * or at any point outside batch mode; e.g. 30 of 30 gives a full bar. The content text is then
     * always set to the Sent x of y form.
     */
    private void updateNotification() {
        if(totalPendingSMS <=smsSent  || !sendingBatches) {
            notificationBuilder.setContentTitle("SMS Send Complete");
            notificationBuilder.setContentInfo("Finished");
            notificationBuilder.setContentText(totalPendingSMS + " SMS sent.");
        }
        notificationBuilder.setProgress(totalPendingSMS,smsSent, false);
        notificationBuilder.setContentText("Sent "+smsSent+" of "+totalPendingSMS);
        // Id 0 replaces the single notification posted by createNotification instead of adding new
        // ones.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Builds the builder kept in notificationBuilder, which updateNotification reuses, so this
     * must run before any update.
     */
    private void createNotification(String title, String msg) {
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity; newer Android releases require a mutability
        // flag such as FLAG_IMMUTABLE on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0,intent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE
        );

        notificationBuilder = new NotificationCompat.Builder(this,"channel_id")
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentInfo(title)
                .setLargeIcon(icon)
                .setColor(Color.parseColor("#006600"))
                .setLights(Color.BLUE,1000,300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.ic_launcher);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must name an existing channel; creating one again with the
        // same id keeps a single channel.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            String channelName="channel_name";
            NotificationChannel notificationChannel=new NotificationChannel("channel_id",channelName,NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("IBEAMS SMS Sender");
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{0,0,50,0,0});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(0, notificationBuilder.build());
    }

}
