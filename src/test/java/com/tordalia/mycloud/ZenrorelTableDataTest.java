/*
 * Checks, under Robolectric, how ZenrorelTableData builds its table from a JSONArray of keys. Each
 * key's feed becomes a database named by the feed title, and a datastream whose id is a bare MAC
 * names a group. Ids made of a MAC, two letters and a name become channels that carry the key's
 * api_key and feed_id. The key helper builds every input, so the tests share no state. The last
 * test checks the JSON body a DataPoint prepares for posting.
 */
package com.tordalia.mycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which ZenrorelTableData turns the keys with their feeds into the device table.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenrorelTableDataTest {

    /** A key as getZenrorelData leaves it: api_key, permissions and the feed under "channels". */
    static JSONObject key(String apiKey, int feedId, String title, String streams) throws Exception {
        // Builds the JSON by joining strings, so apiKey, title and streams must not contain
        // quotes; a null streams leaves out the datastreams field, which is how a feed without
        // datastreams is made.
        return new JSONObject("{\"api_key\":\"" + apiKey + "\",\"permissions\":[{\"resources\":[{\"feed_id\":" + feedId
                + "}]}],\"channels\":{\"title\":\"" + title + "\"" + (streams == null ? "" : ",\"datastreams\":" + streams) + "}}");
    }

    @Test
    public void channelIdGivesMacPermissionTypeAndName() throws Exception {
        // Of these eight streams, the bare MAC names the group and four become channels; the ones
        // with permission X, type Q, or no name after the type letter are dropped.
        ZenrorelTableData data = new ZenrorelTableData(new JSONArray().put(key("k1", 7, "Home",
                "[{\"id\":\"AABBCCDDEEFF\",\"current_value\":\"Kitchen\"},"
                + "{\"id\":\"AABBCCDDEEFF_WF_Set point\",\"current_value\":\"21.5\"},"
                + "{\"id\":\"AABBCCDDEEFF-ri-Count\"},"
                + "{\"id\":\"AABBCCDDEEFF_WT_Lamp\",\"current_value\":\"1\"},"
                + "{\"id\":\"AABBCCDDEEFF_RS_Note\",\"current_value\":\"ok\"},"
                + "{\"id\":\"AABBCCDDEEFF_XF_Bad permission\",\"current_value\":\"1\"},"
                + "{\"id\":\"AABBCCDDEEFF_RQ_Bad type\",\"current_value\":\"1\"},"
                + "{\"id\":\"AABBCCDDEEFF_RF\",\"current_value\":\"too short\"}]")));

        assertEquals(1, data.databaseList.size());
        assertEquals("Home", data.databaseList.get(0).databaseName);
        ZenrorelTableData.MACGroup group = data.databaseList.get(0).macGroups.get(0);
        assertEquals("Kitchen", group.groupFriendlyName);
        // Four channels survive, and they keep the order of the datastreams.
        assertEquals(4, group.channelList.size());

        ZenrorelTableData.Channel setPoint = group.channelList.get(0);
        assertEquals("Set point", setPoint.displayName);
        assertEquals("AABBCCDDEEFF", setPoint.mac);
        assertEquals("AABBCCDDEEFF_WF_Set point", setPoint.dataStreamId);
        assertEquals("21.5", setPoint.value);
        // dataType is the letter after the permission letter, and permission W makes the channel
        // editable.
        assertEquals("F", setPoint.dataType);
        assertTrue(setPoint.editable);
        // Both auth fields come from the key that holds the feed.
        assertEquals("k1", setPoint.authApiKey);
        assertEquals(7, setPoint.authFeedId);

        // Lower-case letters count, the separators are not checked, a missing value is empty.
        ZenrorelTableData.Channel count = group.channelList.get(1);
        assertEquals("I", count.dataType);
        assertFalse(count.editable);
        assertEquals("", count.value);
        // Types T and S are accepted as well as F and I.
        assertEquals("T", group.channelList.get(2).dataType);
        assertEquals("S", group.channelList.get(3).dataType);
    }

    @Test
    public void channelsFormGroupsOnlyUnderANamedMac() throws Exception {
        ZenrorelTableData data = new ZenrorelTableData(new JSONArray().put(key("k1", 1, "Home",
                "[{\"id\":\"111111111111\",\"current_value\":\"Hall\"},"
                + "{\"id\":\"222222222222_RF_Unnamed group\",\"current_value\":\"1\"},"
                + "{\"id\":\"333333333333\",\"current_value\":\"Empty\"},"
                + "{\"id\":\"111111111111_RI_Doors\",\"current_value\":\"2\"}]")));

        // Only Hall forms a group: 222222222222 has no bare-MAC entry, so its channel is dropped,
        // and 333333333333 has a name but no channels, so it is not kept.
        assertEquals(1, data.databaseList.get(0).macGroups.size());
        ZenrorelTableData.MACGroup hall = data.databaseList.get(0).macGroups.get(0);
        assertEquals("Hall", hall.groupFriendlyName);
        assertEquals(1, hall.channelList.size());
        assertEquals("Doors", hall.channelList.get(0).displayName);
    }

    @Test
    public void feedsWithoutDatastreamsOrGroupsGetNoDatabase() throws Exception {
        ZenrorelTableData data = new ZenrorelTableData(new JSONArray()
                .put(key("k1", 1, "No streams", null))
                .put(key("k2", 2, "No groups", "[{\"id\":\"AABBCCDDEEFF_RF_Temp\",\"current_value\":\"1\"}]"))
                .put(key("k3", 3, "Garden", "[{\"id\":\"AABBCCDDEEFF\",\"current_value\":\"Shed\"},"
                        + "{\"id\":\"AABBCCDDEEFF_RF_Temp\",\"current_value\":\"4\"}]")));

        // A feed without datastreams and a feed whose only channel has no named MAC both produce
        // no database.
        assertEquals(1, data.databaseList.size());
        assertEquals("Garden", data.databaseList.get(0).databaseName);
        // The channel takes the api_key of its own key, k3, not that of the first key.
        assertEquals("k3", data.databaseList.get(0).macGroups.get(0).channelList.get(0).authApiKey);
    }

    @Test
    public void dataPointPostsTheValueAsAQuotedString() throws Exception {
        ZenrorelTableData.DataPoint point = new ZenrorelTableData.DataPoint("k1", 7, "AABBCCDDEEFF_WF_Temp", "21.5", 0, 1, 2);

        // dataToPOST is a JSON string with a datapoints array, and its value stays the string 21.5
        // rather than a number.
        JSONObject datapoint = new JSONObject(point.dataToPOST).getJSONArray("datapoints").getJSONObject(0);
        assertEquals("21.5", datapoint.get("value"));
        // The at field is a timestamp ending in Z, the ISO 8601 suffix for UTC.
        assertTrue(datapoint.getString("at").endsWith("Z"));
    }
}
