/*
 * Runs ZenrorelActivity with a real HttpService bound in process against FakeZenrorel. It checks
 * the device table, the toasts and the requests the cloud saw. Each test gets a reset cloud
 * through the field initializer, and setUp then serves two keys showing FEED: K1 for feed 7 with a
 * device serial, and K2 for feed 8 without one. The helpers act as the user: open starts the
 * activity with credentials, edit enters a value in a channel's dialog, swipe pulls to refresh,
 * and advancePollingTimer lets a polling period pass. Each helper ends with idle, so the network
 * and main threads have finished before any assertion.
 */
package com.tordalia.mycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenrorel.android.service.HttpService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device table of an account, through ZenrorelActivity and the bound HttpService, against the
 * loopback FakeZenrorel.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenrorelActivityTest {
    /**
     * One device row (the bare id) followed by channels whose name is the id's last part. In the
     * table test, RF comes out grey, while WI, WF, WS and WT come out yellow; these are the ones
     * the edit tests change.
     */
    static final String FEED = "{\"title\":\"Home\",\"datastreams\":["
            + "{\"id\":\"AABBCCDDEEFF\",\"current_value\":\"Kitchen\"},"
            + "{\"id\":\"AABBCCDDEEFF_RF_Temp\",\"current_value\":\"21.5\"},"
            + "{\"id\":\"AABBCCDDEEFF_WI_Fan\",\"current_value\":\"3\"},"
            + "{\"id\":\"AABBCCDDEEFF_WF_Heat\",\"current_value\":\"20.5\"},"
            + "{\"id\":\"AABBCCDDEEFF_WS_Note\",\"current_value\":\"hi\"},"
            + "{\"id\":\"AABBCCDDEEFF_WT_Lamp\",\"current_value\":\"0\"}]}";
    /**
     * Only K1 carries a device_serial, so only feed 7 is fetched after login.
     */
    static final String KEYS = "[" + key("K1", 7, "\"SN-1\"") + "," + key("K2", 8, null) + "]";

    /**
     * JUnit makes a new instance for each test, so this reset runs before every test and clears
     * what the previous one left behind.
     */
    final FakeZenrorel cloud = FakeZenrorel.cloud.reset();
    ZenrorelActivity activity;

    static String key(String apiKey, int feedId, String serial) {
        // The serial is inserted as raw JSON: passing "null" gives a JSON null, while passing null
        // leaves the field out. The tests treat both as no serial.
        return "{\"api_key\":\"" + apiKey + "\"," + (serial == null ? "" : "\"device_serial\":" + serial + ",")
                + "\"permissions\":[{\"resources\":[{\"feed_id\":" + feedId + "}]}]}";
    }

    @Before
    public void setUp() {
        cloud.keys = KEYS;
        cloud.feeds.put("7 K1", FEED);
        cloud.feeds.put("8 K2", FEED);
    }

    /** Opens the account as the launcher does, with HttpService bound as Android binds it. */
    void open(String username, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // The activity's bindService is answered with the binder of a real HttpService, so its
        // calls go over HTTP to the fake.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpService.class),
                Robolectric.setupService(HttpService.class).onBind(null));
        Intent intent = new Intent(app, ZenrorelActivity.class).putExtra("username", username).putExtra("password", password);
        activity = Robolectric.buildActivity(ZenrorelActivity.class, intent).setup().get();
        idle(activity);
    }

    /** Lets the network thread and then the main thread run what they were sent, twice over. */
    static void idle(ZenrorelActivity activity) {
        // networkHandler is the activity's private handler for cloud work; its looper is idled
        // directly.
        Looper network = ReflectionHelpers.<Handler>getField(activity, "networkHandler").getLooper();
        // Two rounds let work that one thread posts to the other in response also finish, such as
        // the feed fetch that follows a login.
        for (int i = 0; i < 2; i++) {
            shadowOf(network).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each table row as its cells' texts, each followed by the name of its background. */
    static List<String> rows(ZenrorelActivity activity) {
        List<String> rows = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.myTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView cell = (TextView) row.getChildAt(j);
                // Each background is named by the resource it was created from, for example
                // cell_yellow.
                int background = shadowOf(cell.getBackground()).getCreatedFromResId();
                text.append(j == 0 ? "" : " ").append(cell.getText()).append('/')
                        .append(activity.getResources().getResourceEntryName(background));
            }
            rows.add(text.toString());
        }
        return rows;
    }

    TextView valueCell(String name) {
        TableLayout table = activity.findViewById(R.id.myTable);
        // Scans rows until the first cell holds the name, so the channel has to be in the table.
        for (int i = 0; ; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) {
                return (TextView) row.getChildAt(1);
            }
        }
    }

    /** Taps the value of a channel, types the input (or flips the switch when it is null), OK. */
    void edit(String name, String input) {
        valueCell(name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A null input marks a switch channel, whose dialog holds a switch instead of a text
        // field.
        if (input == null) {
            Switch switchBtn = dialog.findViewById(R.id.switchBtn);
            switchBtn.toggle();
        } else {
            EditText userInput = dialog.findViewById(R.id.editTextDialogUserInput);
            userInput.setText(input);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(activity);
    }

    /** Pulls the table down as a user does; says whether its spinner still runs afterwards. */
    boolean swipe() {
        SwipeRefreshLayout swipeLayout = activity.findViewById(R.id.swipe_container);
        swipeLayout.setRefreshing(true);
        // The listener is private to SwipeRefreshLayout, so it is fetched by reflection and called
        // as a pull would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipeLayout, "mListener").onRefresh();
        idle(activity);
        // False means the activity stopped the spinner once the refresh had finished or failed.
        return swipeLayout.isRefreshing();
    }

    void advancePollingTimer() {
        // Moves the main looper's clock forward by one polling period so the timer's next run
        // fires, then lets its requests finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DataPollingPeriod));
        idle(activity);
    }

    @Test
    public void loginShowsTheDevicesOfKeysWithASerialAsATable() {
        open("alice", "secret");

        assertNotNull(activity.getSupportActionBar());
        // The login sends no key, and the feed call sends K1; feed 8 is never fetched because K2
        // has no serial.
        assertEquals(Arrays.asList("GET /v2/keys", "GET /v2/feeds/7 K1"), cloud.requests);
        // The datastream with the bare id gives the blue device row showing Kitchen, and a spacer
        // row closes the table.
        assertEquals(Arrays.asList("Kitchen/cell_blue",
                "Temp/cell_white 21.5/cell_grey",
                "Fan/cell_white 3/cell_yellow",
                "Heat/cell_white 20.5/cell_yellow",
                "Note/cell_white hi/cell_yellow",
                "Lamp/cell_white 0/cell_yellow",
                "/cell_spacer"), rows(activity));
    }

    @Test
    public void loginAndFetchErrorsAreToasted() {
        open("alice", "wrong");
        // The fake answers 401 because alice:wrong does not match the default credentials.
        assertEquals("Zenrorel login failed\nInvalid credentials", ShadowToast.getTextOfLatestToast());
        // Polling stays paused after a refused login.
        advancePollingTimer();
        // Still only one login after a full polling period.
        assertEquals(1, cloud.count("GET /v2/keys"));

        cloud.loginStatus = 503;
        open("alice", "secret");
        assertEquals("Zenrorel login failed\n HTTP Response Code: 503", ShadowToast.getTextOfLatestToast());

        cloud.loginStatus = 200;
        // K2 lacks a serial and K3's serial is JSON null, so neither key yields a device.
        cloud.keys = "[" + key("K2", 8, null) + "," + key("K3", 9, "null") + "]";
        open("alice", "secret");
        assertEquals("No Available Devices", ShadowToast.getTextOfLatestToast());
        // Even with nothing to show, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(swipe());

        cloud.keys = KEYS;
        // The feed request is recorded, but the connection closes without an answer, so the fetch
        // fails.
        cloud.feeds.put("7 K1", "drop");
        open("alice", "secret");
        assertEquals("Polling data from Zenrorel failed !", ShadowToast.getTextOfLatestToast());
        assertFalse(swipe());
        // A failed poll is tried again by the timer.
        long logins = cloud.count("GET /v2/keys");
        advancePollingTimer();
        // One more login shows that the timer started a new poll after the failure.
        assertEquals(logins + 1, cloud.count("GET /v2/keys"));
    }

    @Test
    public void swipeAndPollingTimerFetchAgain() {
        open("alice", "secret");
        // Changed after opening, so only a new fetch can show 22.0.
        cloud.feeds.put("7 K1", FEED.replace("21.5", "22.0"));

        assertFalse(swipe());
        // Two logins: one from open and one from the swipe.
        assertEquals(2, cloud.count("GET /v2/keys"));
        assertEquals("22.0", valueCell("Temp").getText().toString());

        advancePollingTimer();
        // The timer's run adds a third login.
        assertEquals(3, cloud.count("GET /v2/keys"));
    }

    @Test
    public void actuatorValuesArePostedAndShown() {
        open("alice", "secret");
        String datapoints = "POST /v2/feeds/7/datastreams/AABBCCDDEEFF_";

        // The input " 0 07" is posted and shown as 7, so its spaces and leading zeros never reach
        // the cloud.
        edit("Fan", " 0 07");
        assertEquals(datapoints + "WI_Fan/datapoints K1 7", cloud.requests.get(cloud.requests.size() - 1));
        assertEquals("Success! Zenrorel Accept New Data!", ShadowToast.getTextOfLatestToast());
        assertEquals("7", valueCell("Fan").getText().toString());

        // "1e1" parses as a float and is sent in its normalized form, 10.0.
        edit("Heat", "1e1");
        assertEquals(datapoints + "WF_Heat/datapoints K1 10.0", cloud.requests.get(cloud.requests.size() - 1));
        assertEquals("10.0", valueCell("Heat").getText().toString());

        // String channels send the text unchanged, leading spaces included.
        edit("Note", " a b");
        assertEquals(datapoints + "WS_Note/datapoints K1  a b", cloud.requests.get(cloud.requests.size() - 1));

        edit("Lamp", null);
        // Toggling the switch from the table's 0 posts 1.
        assertEquals(datapoints + "WT_Lamp/datapoints K1 1", cloud.requests.get(cloud.requests.size() - 1));
        assertEquals("1", valueCell("Lamp").getText().toString());
    }

    @Test
    public void invalidUnchangedOrRefusedValuesAreNotKept() {
        open("alice", "secret");
        // Counts the requests after login, so the next four edits can be shown to send nothing.
        int requests = cloud.requests.size();

        edit("Fan", "1.5");
        assertEquals("The given value is not an Integer", ShadowToast.getTextOfLatestToast());
        edit("Heat", "warm");
        assertEquals("The given value is not a Float", ShadowToast.getTextOfLatestToast());
        edit("Note", " \t ");
        assertEquals("Empty string & Purely white spaces are not allowed", ShadowToast.getTextOfLatestToast());
        // "03" equals the current 3 as an integer, so the value counts as unchanged.
        edit("Fan", "03");
        assertEquals("The value is not changed", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, cloud.requests.size());

        // Every later POST gets a 500 answer from the fake.
        cloud.postStatus = 500;
        edit("Fan", "4");
        assertEquals("Update Data Failed \n Zenrorel Server Returns 500", ShadowToast.getTextOfLatestToast());
        // The cell keeps 3 because a 500 answer is not taken as accepted.
        assertEquals("3", valueCell("Fan").getText().toString());
    }
}
