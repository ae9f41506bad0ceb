/*
 * Lists the devices an account can reach as a table of sensor and actuator values, and sends
 * edited actuator values back to the server. The work is split between two threads. NetworkHandler
 * runs on its own HandlerThread: it binds the HTTP service, fetches the key list and each feed,
 * and posts new values. uiHandler runs on the main thread: it shows dialogs and toasts and
 * rebuilds the table. On start the service is bound first, onServiceConnected then queues the
 * first fetch, and the poll runnable queues further fetches only while canPollData is true. A
 * fetch stores a ZenrorelTableData in xData for buildTable to render; actuator cells queue a
 * DataPoint, and an accepted post writes the value back into xData by index.
 */
package com.tordalia.mycloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.widget.SwipeRefreshLayout;
import com.zenrorel.android.service.HttpService;
import com.zenrorel.android.service.IHttpService;
import com.zenrorel.android.service.Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the Zenrorel devices reachable with the given account as a table. It polls them every 10 s
 * on a background HandlerThread and posts edited actuator values through the bound HttpService.
 */
public class ZenrorelActivity extends AppCompatActivity {
    /**
     * Log tag shared by every Log call in this class and its inner handlers.
     */
    private static final String tag = ZenrorelActivity.class.getSimpleName();

    // Number for individual HandlerMessage
    // uiHandler
    private static final int msg_ui_start_progress_dialog = 10;
    /**
     * Values of msg.what understood by uiHandler's switch; any message whose code matches no case
     * is ignored there.
     */
    private static final int msg_ui_stop_progress_dialog = 20;
    private static final int msg_ui_update_table = 30;
    private static final int msg_ui_make_toast = 40;
    private static final int msg_ui_stop_refresh_bar = 50;
    // Network Handler
    private static final int msg_network_init_service = 15;
    /**
     * Values of msg.what understood by NetworkHandler: init is sent once from onCreate, get is
     * sent from several places, and post carries a ZenrorelTableData.DataPoint in msg.obj.
     */
    private static final int msg_network_get_data = 25;
    private static final int msg_network_post_data = 35;

    /**
     * Components
     */
    static HttpServiceConnection connection;
    /**
     * Set by HttpServiceConnection.onServiceConnected, and the first fetch is queued from that
     * same callback, so the service is set before that fetch calls setApiKey and getFeed on it.
     */
    static IHttpService service;

    // SUB THREADS
    private NetworkHandler networkHandler;
    /**
     * Created in onCreate without a looper argument, so it uses the main looper; pollZenrorelData
     * runs here and only queues work for networkHandler.
     */
    private Handler dataPollingHandler;

    // loading animation
    private ProgressDialog pd;

    // components
    private TableLayout mTable;
    /**
     * Its spinner is stopped by msg_ui_stop_refresh_bar, which every ending of a fetch sends,
     * whether it succeeds, finds nothing, is refused or throws.
     */
    private SwipeRefreshLayout swipeLayout;

    // ---------------------------------------------------------

    /**
     * Fields
     */
    // Credentials passed with the starting intent
    private String username;
    /**
     * Both values come from the starting intent and are used twice per fetch: in the default
     * Authenticator and in the Basic header.
     */
    private String password;

    // Login
    private final String loginURL = Constants.ZenrorelLoginURL;

    // Json objects
    JSONArray mZenrorelDevices = new JSONArray();
    /**
     * Replaced by each fetch that finds devices. buildTable renders it, and postZenrorelData
     * updates one channel value in it after the server accepts a post.
     */
    private ZenrorelTableData xData;

    // polling
    private boolean canPollData;

    // ---------------------------------------------------------
    // Callbacks
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zenrorel);

        // Initialize toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get parameters
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");

        // Polling data
        canPollData = false;

        // UI
        mTable = (TableLayout) findViewById(R.id.myTable);

        // Initialize Handler threads
        HandlerThread networkThread = new HandlerThread("NetworkHandler");
        // start() must come before getLooper(), because the thread creates its looper only once it
        // runs; NetworkHandler then handles its messages on that looper one at a time.
        networkThread.start();
        networkHandler = new NetworkHandler(networkThread.getLooper());
        // Binding is queued as the thread's first message, so it runs before any later fetch or
        // post queued on the same thread.
        networkHandler.sendEmptyMessage(msg_network_init_service);

        // periodic polling data from ZENROREL
        dataPollingHandler = new Handler();
        // This first direct call queues nothing because canPollData is still false, but its
        // finally block schedules the next run, which starts the self-repeating poll loop.
        pollZenrorelData.run();

        // Initialize SwipeLayout
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The four colours are cycled by the refresh spinner while a pull-to-refresh is in
        // progress.
        swipeLayout.setColorSchemeColors(Color.rgb(0,221,255),Color.rgb(153,204,0),Color.rgb(255,187,51),Color.rgb(255,68,68));
        // Pull-to-refresh queues a fetch without checking canPollData, so it can restart fetching
        // after a refused login or an empty key list has stopped the timed polling.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Trigger updating data
                networkHandler.sendEmptyMessage(msg_network_get_data);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Quitting the looper drops any queued fetches and posts. Unbinding comes last, as it
            // throws when the service was never bound.
            networkHandler.getLooper().quit();
            // Removing the pending runnable ends the poll loop, which otherwise reschedules itself
            // indefinitely.
            dataPollingHandler.removeCallbacks(pollZenrorelData);
            releaseService();
        } catch (Exception e) {
            Log.e(tag, "onDestroy() Exception: " + e);
        }
    }

    // ---------------------------------------------------------
    // Service controller methods

    // initService: Bind to Zenrorel SDK Service
    private void initService() {
        // Runs on the network thread. bindService returns at once, and the connection's callbacks
        // arrive later on the main thread.
        connection = new HttpServiceConnection();
        Intent i = new Intent(this, HttpService.class);
        // BIND_AUTO_CREATE creates the service if needed. When ret is false no connection is made,
        // onServiceConnected never fires, and no fetch starts except through pull-to-refresh.
        boolean ret = bindService(i, connection, Context.BIND_AUTO_CREATE);
        Log.d(tag, "initService() bound with " + ret);
    }

    // releaseService: Unbind ZenrorelService
    private void releaseService() {
        // connection is passed here exactly as initService created it; the static field is cleared
        // only after the unbind.
        unbindService(connection);
        connection = null;
        Log.d(tag, "releaseService() unbound.");
    }

    // ---------------------------------------------------------
    // XML request methods

    // POLL Zenrorel data
    private void getZenrorelData() throws Exception {
        // Clearing the flag first stops pollZenrorelData from queueing another fetch while this
        // one is still in progress.
        canPollData = false;
		// The counter is held in a one-element array so the anonymous Authenticator can change it;
		// it starts at zero again on each fetch.
		final int[] tries = {0};
        // setDefault replaces the process-wide authenticator. On repeated challenges, calls one to
        // three return the credentials and the fourth returns null, so the connection stops
        // retrying and reports 401.
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                // The first three times you are asked for the password you try with what you have.
                // After three you throw an error.
                tries[0]++;
                return (tries[0] <= 3 ? new PasswordAuthentication(username, password.toCharArray()) : null);
            }
        });

        HttpURLConnection c = (HttpURLConnection) new URL(loginURL).openConnection();
        c.setUseCaches(false);
        // The header is sent with the first request, without waiting for a challenge. NO_WRAP
        // keeps a line break out of the header value; for example "a:b" encodes to "YTpi".
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
        c.connect();

        // The first call to getResponseCode sends the request and reads the status line; the
        // branches below then decide the outcome.
        if (HttpURLConnection.HTTP_OK == c.getResponseCode()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            String inputLine;
            String content = "";
            // readLine drops the line breaks, which the JSON parser does not need.
            while ((inputLine = in.readLine()) != null) {
                content += inputLine;
            }
            in.close();

            // The body must be a JSON object with a "keys" array; if it is not, a JSONException
            // leaves this method and the network handler shows its failure toast.
            mZenrorelDevices = new JSONObject(content).getJSONArray("keys");
            // Keep only the keys that have a device serial
            JSONArray temp = new JSONArray();
            for (int i = 0; i < mZenrorelDevices.length(); i++) {
                JSONObject jsonObject = mZenrorelDevices.optJSONObject(i);
                // isNull is true both when "device_serial" is missing and when it is JSON null.
                // For example, three keys with one unserialed key leave two entries in temp.
                if (!jsonObject.isNull("device_serial")) {
                    temp.put(jsonObject);
                }
            }
            mZenrorelDevices = temp;
            // With nothing to show, both progress indicators are stopped. canPollData stays false,
            // so timed polling stops until a pull-to-refresh.
            if (mZenrorelDevices.length() == 0) {
                uiHandler.sendMessage(uiHandler.obtainMessage(msg_ui_make_toast, "No Available Devices"));
                uiHandler.sendEmptyMessage(msg_ui_stop_progress_dialog);
                uiHandler.sendEmptyMessage(msg_ui_stop_refresh_bar);
            } else {
                // Get datastream info of each api_key
                // Extract each api_key
                for (int i = 0; i < mZenrorelDevices.length(); i++) {
                    JSONObject jsonObject = mZenrorelDevices.getJSONObject(i);
                    String myApiKey = jsonObject.getString("api_key");
                    // The feed id is read from the first resource of the first permission; if any
                    // link in that path is missing, a JSONException aborts the whole fetch.
                    int myFeedId = jsonObject.getJSONArray("permissions").getJSONObject(0).
                            getJSONArray("resources").getJSONObject(0).getInt("feed_id");
                    // The service holds one current key, so it is set again before each getFeed
                    // call.
                    service.setApiKey(myApiKey);
                    Response response = service.getFeed(myFeedId);
                    // A null response leaves this key without "channels", and it is passed on to
                    // ZenrorelTableData as is.
                    if (response != null) {
                        JSONObject deviceChannels = new JSONObject(response.getContent());
                        // The feed JSON is added to the same entry under "channels", so
                        // ZenrorelTableData receives key and feed data together.
                        mZenrorelDevices.optJSONObject(i).putOpt("channels", deviceChannels);
                    }
                }
				
                // Extract info for JsonTable
                xData = new ZenrorelTableData(mZenrorelDevices);
                // The table is rebuilt on the main thread, and because that message case falls
                // through, the refresh spinner is stopped too; the extra stop message has the same
                // effect.
                uiHandler.sendEmptyMessage(msg_ui_update_table);
                uiHandler.sendEmptyMessage(msg_ui_stop_refresh_bar);
                // Within this method this is the only place that sets the flag, so timed polling
                // resumes only after a fetch that found devices.
                canPollData = true;
            }
        } else if (HttpURLConnection.HTTP_UNAUTHORIZED == c.getResponseCode()) {
            // A 401 here means the server refused the Basic header and the authenticator's
            // retries; canPollData stays false, so only pull-to-refresh tries again.
            uiHandler.sendMessage(uiHandler.obtainMessage(msg_ui_make_toast, "Zenrorel login failed\nInvalid credentials"));
            uiHandler.sendEmptyMessage(msg_ui_stop_progress_dialog);
            uiHandler.sendEmptyMessage(msg_ui_stop_refresh_bar);
        } else {
            // Any other status, for example 500, is shown in the toast, and timed polling stays
            // stopped as in the 401 case.
            uiHandler.sendMessage(uiHandler.obtainMessage(msg_ui_make_toast, "Zenrorel login failed\n HTTP Response Code: " + c.getResponseCode()));
            uiHandler.sendEmptyMessage(msg_ui_stop_progress_dialog);
            uiHandler.sendEmptyMessage(msg_ui_stop_refresh_bar);
        }
    }

    // POST data to Zenrorel
    private void postZenrorelData(ZenrorelTableData.DataPoint point) throws Exception {
        // The key is set right before the call, as in getZenrorelData; networkHandler runs one
        // message at a time, so a fetch cannot change the key in between.
        service.setApiKey(point.pointApiKey);
        Response zenrorelResponse = service.createDatapoint(point.pointFeedId, point.pointStreamId, point.dataToPOST);
        // Only HTTP 200 is treated as accepted.
        if (zenrorelResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            // The three indices recorded when the cell was built locate the channel, and writing
            // newValue here makes later rebuilds show the accepted value.
            xData.databaseList.get(point.databaseIdx).macGroups
                    .get(point.groupIdx).channelList.get(point.channelIdx).value = point.newValue;
            uiHandler.sendMessage(uiHandler.obtainMessage(msg_ui_make_toast, "Success! Zenrorel Accept New Data!"));
        } else {
            uiHandler.sendMessage(uiHandler.obtainMessage(msg_ui_make_toast,
                    "Update Data Failed \n Zenrorel Server Returns " + zenrorelResponse.getStatusCode()));
        }
        // The table is rebuilt in both cases. After a refusal, this replaces the value the dialog
        // had already shown with the value still held in xData.
        uiHandler.sendEmptyMessage(msg_ui_update_table);
    }


    // ---------------------------------------------------------
    // UI methods

    // DynamicTable Builder
    private void buildTable() {
        // A poll may replace the field while this runs; the build reads one structure throughout.
        ZenrorelTableData xData = this.xData;

        // Each call rebuilds every row from scratch, so any text set directly on a cell by a
        // dialog lasts only until the next build.
        mTable.removeAllViews();

        // Each group adds a header row, one row per channel, and a spacer row. For example, one
        // database with groups of 3 and 1 channels gives 2 + 4 + 2 = 8 rows.
        for (int i = 0; i < xData.databaseList.size(); i++) {

            for (int j = 0; j < xData.databaseList.get(i).macGroups.size(); j++) {

                // --------------------- GROUP header ---------------------------------
                TableRow mTrGp = new TableRow(this);
                mTrGp.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                TextView mTvGpName = new TextView(this);
                mTvGpName.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                mTvGpName.setBackgroundResource(R.drawable.cell_blue);
                mTvGpName.setPadding(5, 5, 5, 5);
                mTvGpName.setText(xData.databaseList.get(i).macGroups.get(j).groupFriendlyName);

                TableRow.LayoutParams headerParams = (TableRow.LayoutParams) mTvGpName.getLayoutParams();
                // A span of 2 stretches the group name across both the name column and the value
                // column.
                headerParams.span = 2;
                mTvGpName.setLayoutParams(headerParams);

                mTrGp.addView(mTvGpName);
                mTable.addView(mTrGp);

                // --------------------- CHANNELS Info ---------------------------------
                for (int k = 0; k < xData.databaseList.get(i).macGroups.get(j).channelList.size(); k++) {
                    TableRow mTrCh = new TableRow(this);
                    mTrCh.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                    TextView mTvChName = new TextView(this);
                    mTvChName.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    mTvChName.setBackgroundResource(R.drawable.cell_white);
                    mTvChName.setPadding(5, 5, 5, 5);
                    mTvChName.setText(xData.databaseList.get(i).macGroups.get(j).channelList.get(k).displayName);

                    mTrCh.addView(mTvChName);

                    // Channels that are not editable get a plain grey value cell; editable ones
                    // get a yellow cell that opens an edit dialog when clicked.
                    if (!xData.databaseList.get(i).macGroups.get(j).channelList.get(k).editable) {
                        // SENSOR
                        TextView mTvChVal = new TextView(this);
                        mTvChVal.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                        mTvChVal.setBackgroundResource(R.drawable.cell_grey);
                        mTvChVal.setPadding(5, 5, 5, 5);
                        mTvChVal.setText(xData.databaseList.get(i).macGroups.get(j).channelList.get(k).value);

                        mTrCh.addView(mTvChVal);
                    } else {
                        // ACTUATOR
                        final TextView mTvChVal = new TextView(this);
                        mTvChVal.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                        mTvChVal.setBackgroundResource(R.drawable.cell_yellow);
                        mTvChVal.setPadding(5, 5, 5, 5);
                        mTvChVal.setText(xData.databaseList.get(i).macGroups.get(j).channelList.get(k).value);

                        // These values are copied at build time for the click listener, so
                        // currentVal stays the same until the next rebuild, even after a post.
                        final String apiKey = xData.databaseList.get(i).macGroups.get(j).channelList.get(k).authApiKey;
                        final int feedId = xData.databaseList.get(i).macGroups.get(j).channelList.get(k).authFeedId;
                        final String streamId = xData.databaseList.get(i).macGroups.get(j).channelList.get(k).dataStreamId;
                        final String dataType = xData.databaseList.get(i).macGroups.get(j).channelList.get(k).dataType;
                        final String currentVal = xData.databaseList.get(i).macGroups.get(j).channelList.get(k).value;

                        // The loop counters cannot be captured directly, so copies are made; they
                        // become the DataPoint indices that postZenrorelData uses to write back.
                        final int dbIdx = i;
                        final int gpIdx = j;
                        final int chIdx = k;

                        // onClick to popup value-input dialog
                        mTvChVal.setClickable(true);
                        mTvChVal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Type "T" gets an on/off switch dialog. Every other type gets a
                                // text dialog, which validates only "I", "F" and "S".
                                if (!dataType.equals("T")) {
                                    // Dialog for modifying data but NOT for TimeControlled Actuator
                                    LayoutInflater li = LayoutInflater.from(ZenrorelActivity.this);
                                    View promptsView = li.inflate(R.layout.layout_prompt_dialog_update_table_value, null);
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ZenrorelActivity.this);

                                    // set hint_text_view according to data_type
                                    TextView hintTV = (TextView) promptsView.findViewById(R.id.textView_datatype_hint);
                                    // For any type other than these three, the hint keeps the text
                                    // set in the layout.
                                    if (dataType.equals("I"))
                                        hintTV.setText("{Integer}");
                                    if (dataType.equals("F"))
                                        hintTV.setText("{Float}");
                                    if (dataType.equals("S"))
                                        hintTV.setText("{String}");

                                    // set the prompt view as the layout of the alert dialog builder
                                    alertDialogBuilder.setView(promptsView);

                                    final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

                                    // set dialog message
                                    alertDialogBuilder
                                            .setCancelable(false)
                                            .setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            String newVal = "";
                                                            boolean isValidInput = false;
                                                            if (dataType.equals("I")) {
                                                                try {
                                                                    // All whitespace is removed and the parsed number is
                                                                    // written back as text, so " 0 7 " becomes "07",
                                                                    // then 7, then "7".
                                                                    newVal = userInput.getText().toString().replaceAll("\\s+", "");
                                                                    int i = Integer.parseInt(newVal);
                                                                    newVal = i + "";
                                                                    isValidInput = true;
                                                                } catch (Exception e) {
                                                                    Toast.makeText(ZenrorelActivity.this, "The given value is not an Integer", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                            if (dataType.equals("F")) {
                                                                try {
                                                                    newVal = userInput.getText().toString().replaceAll("\\s+", "");
                                                                    // The float is written back in Java's own format:
                                                                    // "1.50" becomes "1.5", "2" becomes "2.0", and "1e3"
                                                                    // becomes "1000.0".
                                                                    float f = Float.parseFloat(newVal);
                                                                    newVal = f + "";
                                                                    isValidInput = true;
                                                                } catch (Exception e) {
                                                                    Toast.makeText(ZenrorelActivity.this, "The given value is not a Float", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                            if (dataType.equals("S")) {
                                                                // Whitespace is stripped only for the emptiness
                                                                // check; the text is sent as typed, so " on " is
                                                                // posted with its spaces.
                                                                if (!userInput.getText().toString().replaceAll("\\s+", "").equals("")) {
                                                                    newVal = userInput.getText().toString();
                                                                    isValidInput = true;
                                                                } else {
                                                                    Toast.makeText(ZenrorelActivity.this, "Empty string & Purely white spaces are not allowed", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                            // If the input was invalid, a toast has already been
                                                            // shown and the dialog closes without posting. Types
                                                            // outside I, F and S stay invalid and close
                                                            // silently.
                                                            if (isValidInput) {
                                                                // The comparison uses the normalized text. For
                                                                // example, a current "2" and a float entry "2" that
                                                                // became "2.0" differ, so a post is sent.
                                                                if (!currentVal.equals(newVal)) {
                                                                    // Update showing value without HTTP request
                                                                    mTvChVal.setText(newVal);
                                                                    // Trigger Http POST to Zenrorel
                                                                    ZenrorelTableData.DataPoint dataPoint = new ZenrorelTableData.DataPoint(
                                                                            apiKey, feedId, streamId, newVal, dbIdx, gpIdx, chIdx);
                                                                    // The post runs on the network thread; its result
                                                                    // toast and the table rebuild come back through
                                                                    // uiHandler.
                                                                    networkHandler.sendMessage(networkHandler.obtainMessage(msg_network_post_data, dataPoint));
                                                                } else {
                                                                    Toast.makeText(ZenrorelActivity.this, "The value is not changed", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton("Cancel",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                    // create alert dialog
                                    AlertDialog alertDialog = alertDialogBuilder.create();

                                    // show it
                                    alertDialog.show();
                                } else {
                                    // A dialog for time controlled actuator
                                    LayoutInflater li = (LayoutInflater) ZenrorelActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // This dialog sets the switch from the current value and
                                    // offers only "0" or "1".
                                    View promptsView = li.inflate(R.layout.layout_prompt_dialog_update_table_wsitch, null,false);
                                    final Switch switchBtn = (Switch) promptsView.findViewById(R.id.switchBtn);
                                    // set the Initial state of switch's button on current state
                                    if (currentVal.equals("0")) {
                                        switchBtn.setChecked(false);
                                    } else {
                                        switchBtn.setChecked(true);
                                    }

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ZenrorelActivity.this).setView(promptsView);
                                    alertDialog.setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String newVal;
                                                    // For example, with a current value of "0", turning
                                                    // the switch on gives "1", which differs, so a post
                                                    // is queued.
                                                    if (switchBtn.isChecked()) {
                                                        newVal = "1";
                                                    } else {
                                                        newVal = "0";
                                                    }

                                                    if (!currentVal.equals(newVal)) {
                                                        // Update showing value without HTTP request
                                                        mTvChVal.setText(newVal);
                                                        // Trigger Http POST to Zenrorel
                                                        ZenrorelTableData.DataPoint dataPoint = new ZenrorelTableData.DataPoint(
                                                                apiKey, feedId, streamId, newVal, dbIdx, gpIdx, chIdx);
                                                        networkHandler.sendMessage(networkHandler.obtainMessage(msg_network_post_data, dataPoint));
                                                    } else {
                                                        Toast.makeText(ZenrorelActivity.this, "The value is not changed", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                                }

                            }
                        });


                        mTrCh.addView(mTvChVal);
                    }
                    mTable.addView(mTrCh);
                }

                // Spacer between GROUPS
                TableRow spacerTr = new TableRow(this);
                // The spacer row spans both columns, like the group header, and separates this
                // group from the next.
                spacerTr.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                TextView mTvEmpty = new TextView(this);
                mTvEmpty.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                mTvEmpty.setBackgroundResource(R.drawable.cell_spacer);
                mTvEmpty.setPadding(5, 5, 5, 5);
                mTvEmpty.setText("");

                TableRow.LayoutParams spacerParams = (TableRow.LayoutParams) mTvEmpty.getLayoutParams();
                spacerParams.span = 2;
                mTvEmpty.setLayoutParams(spacerParams);

                spacerTr.addView(mTvEmpty);
                mTable.addView(spacerTr);
            }
        }

        // Dismisses the "Obtaining data.." dialog after the first build; when no dialog exists,
        // the handler does nothing.
        uiHandler.sendEmptyMessage(msg_ui_stop_progress_dialog);
    }

    // ---------------------------------------------------------
    // sub-thread classes
    // Polling data regularly
    Runnable pollZenrorelData = new Runnable() {
        @Override
        public void run() {
            try {
                // Only queues a fetch once the previous one has finished. getZenrorelData clears the
                // flag at its start and sets it only on a fetch with devices.
                if(canPollData)
                    networkHandler.sendEmptyMessage(msg_network_get_data);
            } finally {
                // Because this runs in finally, the next run is scheduled even if queueing the
                // fetch throws; only removeCallbacks in onDestroy ends the loop.
                dataPollingHandler.postDelayed(pollZenrorelData, Constants.DataPollingPeriod);
            }
        }
    };

    // Network threads
    private class NetworkHandler extends Handler {
        /**
         * Bound to the HandlerThread's looper, so init, fetches and posts run in the order they
         * were sent and never overlap.
         */
        public NetworkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msg_network_init_service:
                    initService();
                    break;

                case msg_network_get_data:
                    try {
                        getZenrorelData();
                    } catch (Exception e) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(msg_ui_make_toast,
                                "Polling data from Zenrorel failed !"));
                        uiHandler.sendEmptyMessage(msg_ui_stop_progress_dialog);
                        uiHandler.sendEmptyMessage(msg_ui_stop_refresh_bar);
                        // After an exception the flag is set again, so timed polling retries on
                        // the next period, unlike after a 401 or another non-200 status.
                        canPollData = true;
                        Log.e(tag, "getZenrorelData() Exception " + e);
                    }
                    break;

                case msg_network_post_data:
                    try {
                        postZenrorelData((ZenrorelTableData.DataPoint) msg.obj);
                    } catch (Exception e) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(msg_ui_make_toast,
                                "POST data to Zenrorel failed !"));
                        // The throwable is passed to Log.e, so the stack trace is logged, not just
                        // the message.
                        Log.e(tag, "postZenrorelData() Exception", e);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // Main thread
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This handler is created in a field initializer without a looper, so it uses the main
            // looper, and every view change it makes happens on the UI thread.
            super.handleMessage(msg);
            switch (msg.what) {
                case msg_ui_start_progress_dialog:
                    // Any earlier dialog is dismissed first, so pd refers to only one dialog at a
                    // time.
                    if (pd != null)
                        pd.dismiss();
                    // Shown indeterminate and cancelable, with msg.obj as its message text.
                    pd = ProgressDialog.show(ZenrorelActivity.this, "", (String) msg.obj, true, true);
                    break;
                case msg_ui_update_table:
                    // There is no break: after the build, control continues into the next case,
                    // which stops the refresh spinner.
                    buildTable();
                case msg_ui_stop_refresh_bar:
                    // Stop SwipeRefreshLayout animation
                    swipeLayout.setRefreshing(false);
                    break;
                case msg_ui_stop_progress_dialog:
                    if (pd != null)
                        pd.dismiss();
                    break;
                case msg_ui_make_toast:
                    Toast.makeText(ZenrorelActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    // Zenrorel binding class
    class HttpServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // asInterface wraps the binder in the IHttpService interface, which the network thread
            // then calls.
            service = IHttpService.Stub.asInterface(boundService);
            Log.d(tag, "onServiceConnected() connected");

            // After being connected, start getting data
            networkHandler.sendEmptyMessage(msg_network_get_data);
            uiHandler.sendMessage(uiHandler.obtainMessage(msg_ui_start_progress_dialog, "Obtaining data.."));

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Calls made through the service while it is null would throw; those thrown during a
            // fetch or post reach the network handler's catch blocks.
            service = null;
            Log.d(tag, "onServiceDisconnected() disconnected");

            Toast.makeText(ZenrorelActivity.this, "Service disconnected", Toast.LENGTH_LONG).show();
        }
    }

}
