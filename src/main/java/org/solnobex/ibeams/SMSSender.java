/*
 * Loads a queue of pending text messages from the server, lists them, and sends them one by one
 * from the device when the button is pressed. onCreate reads the server domain and delay from
 * shared preferences and calls loadSMS. That WebTasks result reaches onPostExecute, which stores
 * the JSON text in loadedSMSqueue and calls populateSMS to build the adapter. The button runs
 * startSending, which takes the adapter's list and hands off to sendQueuedSMS, where a Handler
 * runs one Runnable per message, each reposting itself after smsDelay seconds. After each send a
 * further WebTasks call marks the message sent or unmarks it on the server.
 */
package org.solnobex.ibeams;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.solnobex.ibeams.tools.SMS;
import org.solnobex.ibeams.tools.WebServiceTools;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSSender extends Activity {

    Button btnSendSMS;
    ListView lstSMS;
    MyCustomAdapter dataAdapter = null;
    ArrayList<smsListClass> smsList;
    /**
     * Position in smsList of the next message to send; it only moves forward and skips items whose
     * response already reads "Sent".
     */
    int currentSendingIndex = 0;
    ProgressBar pbSMS;
    TextView txtSMSstatus;
    SharedPreferences sharedPrefs;
    String ibeamsDomain;
    String http_s;
    int smsDelay; //in seconds
    Runnable runnableSMS;
    Handler handler;

    /**
     * loadedSMSqueue holds the queue text returned by the server until populateSMS parses it;
     * smsIDs gathers the IDs handled in the current run, joined by commas.
     */
    String loadedSMSqueue, smsIDs = "";
    private static final int PERMISSION_REQUEST_CODE = 1;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_sender);

        // SEND_SMS is a runtime permission from API 23 on; requestPermissions returns at once, so
        // the queue loads without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
                String[] permissions = {Manifest.permission.SEND_SMS};
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            }
        }

        lstSMS = findViewById(R.id.lstSMS);
        pbSMS = findViewById(R.id.pbSMS);
        txtSMSstatus = findViewById(R.id.txtSMSstatus);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        ibeamsDomain = sharedPrefs.getString("ibeams_domain", "");

        http_s = "https";
        // Domains beginning with "192" or "devhost" are reached over plain http, all others over
        // https.
        if(ibeamsDomain.startsWith("192") || ibeamsDomain.startsWith("devhost")) { http_s = "http"; }

        // The delay is stored as text; with no value set it is 0, and a non-numeric value throws
        // NumberFormatException here.
        smsDelay = Integer.parseInt(sharedPrefs.getString("pref_sms_delay", "0"));

        loadSMS();

        btnSendSMS = findViewById(R.id.btnSendSMS);
        btnSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps a second run from starting while one is posted; the
                // end of a run enables it again.
                v.setEnabled(false);
                txtSMSstatus.setText("Sending...");
                startSending();
            }
        });

    }

    private void changeStatusColor(int listIndex, int resourceID, String colour) {

        // getChildAt counts only rows on screen, so the list position is offset by the first
        // visible one: item 7 with first visible 5 is child 2. A row scrolled off gives null and
        // is skipped; getView colours it again from its response when it returns.
        View v = lstSMS.getChildAt(listIndex - lstSMS.getFirstVisiblePosition());
        if (v != null) {
            TextView tv = v.findViewById(resourceID);
            tv.setTextColor(Color.parseColor(colour));
        }

    }

    private void loadSMS() {
        WebTasks task = new WebTasks();
        // The queue arrives in WebTasks.onPostExecute, which calls populateSMS.
        task.execute(new String[]{"getSMSqueue", ibeamsDomain});
    }

    /**
     * Tells the server, through the JSON api with the message's ID, that this message failed to
     * send.
     */
    private void unmarkSMS(int smsIndex) {
        smsListClass smsItem = smsList.get(smsIndex);
        WebTasks task = new WebTasks();
        task.execute(new String[]{"unmarkSMS", ibeamsDomain, smsItem.getsmsID()});
    }

    private void startSending() {
        // The adapter holds the same item objects, so responses set during the run show when the
        // adapter is notified.
        smsList = dataAdapter.smsList;
        pbSMS.setMax(smsList.size());
        currentSendingIndex = 0;
        skipSentSMS();
        // When every item already reads "Sent", or the list is empty, nothing is posted and the
        // run ends at once.
        if (currentSendingIndex < smsList.size()) {
            sendQueuedSMS();
        } else {
            btnSendSMS.setEnabled(true);
            txtSMSstatus.setText("Bulk send complete.");
        }
    }

    /** Moves currentSendingIndex past the messages already sent, so that none is sent twice. */
    private void skipSentSMS() {
        // Example: responses "Sent", "Sent", "" starting from 0 leave the index at 2.
        while (currentSendingIndex < smsList.size()
                && "Sent".equals(smsList.get(currentSendingIndex).getsmsResponse())) {
            currentSendingIndex++;
        }
    }

    int i = 0;
    private void sendQueuedSMS() {
        smsIDs = "";

        try {
            i = 0;
            smsIDs = "";
            // Created on the UI thread, so the Runnable runs there and may update views directly.
            handler = new Handler();
            runnableSMS = new Runnable() {
                @Override
                public void run() {

                    txtSMSstatus.setText("Sending to " + smsList.get(currentSendingIndex).getsmsRecipient());
                    smsList.get(currentSendingIndex).setsmsResponse("Sending...");
                    String strTxtMsg = smsList.get(currentSendingIndex).getsmsMessage();
                    String ret = SMS.sendSMS(strTxtMsg, smsList.get(currentSendingIndex).getsmsRecipient());

                    // Only the exact string "success" from SMS.sendSMS counts as sent; any other
                    // result unmarks the message on the server.
                    if ("success".equals(ret)) {
                        smsList.get(currentSendingIndex).setsmsResponse("Sent");
                        changeStatusColor(currentSendingIndex, R.id.txtSMSresponse, "#008800");
                        WebTasks task = new WebTasks();
                        // The smsSent action marks the ID on the server and yields "sent", which
                        // shows no toast.
                        task.execute(new String[]{"smsSent", ibeamsDomain, smsList.get(currentSendingIndex).getsmsID()});
                    } else {
                        unmarkSMS(currentSendingIndex);
                        smsList.get(currentSendingIndex).setsmsResponse("SENDING FAILED!");
                        changeStatusColor(currentSendingIndex, R.id.txtSMSresponse, "#ee0000");
                    }

                    dataAdapter.notifyDataSetChanged();
                    // The ID is added whether the send worked or failed.
                    smsIDs += smsList.get(currentSendingIndex).getsmsID() + ",";
                    currentSendingIndex++;
                    skipSentSMS();

                    // Past the end of the list the run stops: pending posts are dropped, the
                    // button is enabled, and the trailing comma is trimmed, so "12,15," becomes
                    // "12,15".
                    if (currentSendingIndex >= smsList.size()) {
                        handler.removeCallbacks(runnableSMS);
                        btnSendSMS.setEnabled(true);
                        txtSMSstatus.setText("Bulk send complete.");
                        smsIDs = smsIDs.replaceAll(",$", "");
                    } else {
                        // With three messages, after the first send the index is 1 and progress
                        // shows 2.
                        pbSMS.setProgress(currentSendingIndex + 1);
                        smsListClass smsItem = smsList.get(currentSendingIndex);
                        // skipSentSMS has passed over the items that already read "Sent".
                        if(!"Sent".equals(smsItem.getsmsResponse())) {
                            // smsDelay is in seconds, so 5 gives a 5000 ms pause before the next
                            // message.
                            handler.postDelayed(this, smsDelay * 1000);
                        }
                    }
                }
            };

            // The first message also waits smsDelay seconds before it is sent.
            handler.postDelayed(runnableSMS, smsDelay * 1000);
        } catch (Exception e) { e.printStackTrace(); }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler stays null until a run starts; removing the Runnable stops any further sends
        // once the activity is gone.
        if (handler != null) {
            handler.removeCallbacks(runnableSMS);
        }
    }

    private void populateSMS() {

        // This local list shadows the field; the field is taken from the adapter in startSending.
        ArrayList<smsListClass> smsList = new ArrayList<>();

        try {
            JSONArray queuedSMS = new JSONArray(loadedSMSqueue);
            // An empty array leaves the send button disabled and shows where to compose a message.
            if(queuedSMS.length() == 0) {
                txtSMSstatus.setText("There are no pending SMS. To composes an SMS, go to Newsletters/SMS > SMS > Send SMS");
                btnSendSMS.setEnabled(false);
            } else {
                btnSendSMS.setEnabled(true);
                for(int i = 0; i < queuedSMS.length(); i++) {
                    JSONObject smsInfo = queuedSMS.getJSONObject(i);
                    // Each entry needs the keys id, to, r, n, m and f; a missing key throws,
                    // ending the loop with the items read so far kept.
                    int smsID = smsInfo.getInt("id");
                    String smsTo = smsInfo.getString("to");
                    String smsRecipient = smsInfo.getString("r");
                    int smsParts = smsInfo.getInt("n");
                    String smsMessage = smsInfo.getString("m");
                    String smsFor = smsInfo.getString("f");
                    // Numbers are kept as strings, and the response starts empty, so the row shows
                    // no status until a send.
                    smsListClass smsData = new smsListClass("" + smsID, smsRecipient, smsTo, "" + smsParts, smsMessage, smsFor, "");
                    smsList.add(smsData);
                }
            }
        } catch (JSONException e) { e.printStackTrace(); }

        dataAdapter = new MyCustomAdapter(this, R.layout.sms_sender, smsList);
        lstSMS.setAdapter(dataAdapter);

        lstSMS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

    }

    /**
     * Keeps its own ArrayList holding the same item objects, which startSending uses as the send
     * list.
     */
    private class MyCustomAdapter extends ArrayAdapter<smsListClass> {

        private ArrayList<smsListClass> smsList = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<smsListClass> smsList) {
            super(context, textViewResourceId, smsList);
            this.smsList.addAll(smsList);
        }

        private class ViewHolder {
            TextView txtRecipient;
            TextView txtSMSmessage;
            TextView txtSMSresponse;
            TextView txtFor;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // New rows are inflated from sms_queue and their views cached in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.sms_queue, null);

                holder = new ViewHolder();
                holder.txtRecipient = convertView.findViewById(R.id.txtRecipient);
                holder.txtSMSmessage =  convertView.findViewById(R.id.txtSMSmessage);
                holder.txtFor =  convertView.findViewById(R.id.txtFor);
                holder.txtSMSresponse =  convertView.findViewById(R.id.txtSMSresponse);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            smsListClass selectedSMS = smsList.get(position);

            holder.txtRecipient.setText(selectedSMS.getsmsRecipient());
            holder.txtSMSmessage.setText(selectedSMS.getsmsMessage());
            holder.txtFor.setText("To: " + selectedSMS.getsmsTo() + ", Re: " + selectedSMS.getsmsFor());
            holder.txtSMSresponse.setText(selectedSMS.getsmsResponse());
            // Colour is set on every bind: green only for "Sent", red for anything else, including
            // "Sending...".
            holder.txtSMSresponse.setTextColor(Color.parseColor("Sent".equals(selectedSMS.getsmsResponse()) ? "#008800" : "#ee0000"));

            return convertView;
        }

    }

    /**
     * Runs one server call off the UI thread: params[0] is the action, params[1] the domain, and
     * params[2] the message ID for smsSent and unmarkSMS.
     */
    private class WebTasks extends AsyncTask<String, Void, String> {

        String currentAction = "";

        protected String doInBackground(String... params) {

            currentAction = params[0];

            JSONObject data = new JSONObject();
            try {
                data.put("action", currentAction);
                // getSMSqueue and startSending send only the action field.
                if("getSMSqueue".equals(currentAction)) {
                } else if("startSending".equals(currentAction)) {
                } else if("smsSent".equals(currentAction)) {
                    // smsSent uses a direct GET carrying the ID and the device uuid; its response
                    // is ignored and the marker "sent" is returned instead.
                    String fetchUrl = http_s + "://" + params[1] + "/api/app-data.php?smsq=1&marksent=" + params[2] + "&uuid=" + sharedPrefs.getString("IBuuid", "");
                    WebServiceTools.getURL(fetchUrl);
                    return "sent";
                } else if("unmarkSMS".equals(currentAction)) {
                    data.put("smsid", params[2]);
                }
            } catch (JSONException e) { e.printStackTrace(); }
            // Every other action is posted through the JSON api under "sms".
            return WebServiceTools.api(SMSSender.this, "sms", data);
        }

        protected void onPostExecute(final String strWebResult) {

            String strMsg = "";

            JSONObject ret;
            // An empty result is reported as an unreachable server.
            if("".equals(strWebResult)) {
                strMsg = "Cannot reach server. Please try again.";
            } else {
                // The "sent" marker from smsSent skips parsing.
                if(!"sent".equals(strWebResult)) {
                    try {
                        ret = new JSONObject(strWebResult);

                        // Only the queue result is acted on; an unmarkSMS reply is parsed but
                        // shows nothing unless it is not valid JSON.
                        if ("getSMSqueue".equals(currentAction)) {
                            if ("success".equals(ret.getString("type"))) {
                                strMsg = "SMS Queue Loaded";
                                txtSMSstatus.setText("Queue Loaded. Ready to send...");
                                loadedSMSqueue = ret.getString("data");
                                populateSMS();
                            } else {
                                strMsg = ret.getString("data");
                            }
                        } else if ("startSending".equals(currentAction)) {

                        }

                    } catch (JSONException e) {
                        strMsg = "An unknown error occurred.";
                    }
                }
            }

            // A toast appears only when a message was set.
            if (!"".equals(strMsg)) {
                Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT);
                toast.show();
            }

        }

        @Override
        protected void onCancelled() {
        }

    }

}
