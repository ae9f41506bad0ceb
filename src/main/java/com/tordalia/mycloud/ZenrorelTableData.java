package com.tordalia.mycloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a three-level table (databases, MAC groups, channels) from an array of feed objects.
 */
public class ZenrorelTableData {
	final private static String tag = ZenrorelTableData.class.getSimpleName();
	JSONArray dataSource;
	List <Database> databaseList;

	int numOfRows;
	
	/**
	 * Parse errors are only logged, so the table may hold just the feeds read before the failing
	 * one.
	 */
	public ZenrorelTableData(JSONArray zenrorelDevicesArray) {
		this.dataSource = zenrorelDevicesArray;
		try {
			initTable(dataSource);
		} catch (Exception e) {
			Log.e(tag, "initTable() Exception ", e);
	    }
	}
	
	public class Database {
		List <MACGroup> macGroups = new ArrayList <MACGroup>();
		String databaseName = "";
		
		Database(List <MACGroup> groupList, String dbName) {
			this.macGroups = groupList;
			this.databaseName = dbName;
		}
	}
	
	public class MACGroup {
		List<Channel> channelList = new ArrayList<Channel>();
		String groupFriendlyName = "";
		MACGroup(List<Channel> channelList, String friendlyName) {
			this.channelList = channelList;
			groupFriendlyName = friendlyName;
		}
	}
	
	public class Channel {
		String displayName = "";
		String mac = "";
		String value = "";
		boolean editable = false;
		String authApiKey = "";
		int authFeedId = -1;
		String dataStreamId = "";
		String dataType = "N/A"; // "F" for float, "I" for integer, "T" for time and "S" for string
	}
	
	private void initTable(JSONArray dataSourceArray) throws Exception{
		databaseList = new ArrayList<Database>();
		for (int i = 0; i < dataSourceArray.length(); i++) {			
			JSONObject jDatabase = dataSourceArray.getJSONObject(i);
			// A feed without datastreams is skipped, but a missing "channels" object throws and
			// stops parsing.
			if(jDatabase.getJSONObject("channels").isNull("datastreams")){
				continue;
			}
			
			String db_name = jDatabase.getJSONObject("channels").getString("title");
			String api_key = jDatabase.getString("api_key");
			// Only the feed_id of the first resource of the first permission is used for every
			// channel.
			int feed_id = jDatabase.getJSONArray("permissions").getJSONObject(0).getJSONArray("resources").getJSONObject(0).getInt("feed_id");
			List <MACGroup> groupList = new ArrayList <MACGroup>();
			List <Channel> tempChannelList = new ArrayList <Channel>();
			JSONObject friendlyNameLUT = new JSONObject();
			JSONArray jChannelList = jDatabase.getJSONObject("channels").getJSONArray("datastreams");

			// loop through all the datastreams in this database
			for (int j = 0; j < jChannelList.length(); j ++) {
				JSONObject jChannel = jChannelList.getJSONObject(j);
				String streamId = jChannel.getString("id");
				String val = "";
				try {
					// A stream without current_value keeps an empty value.
					val = jChannel.getString("current_value");
				} catch (Exception e) {
					
				}
				Channel channel = new Channel();
				channel.authApiKey = api_key;
				channel.authFeedId = feed_id;
				channel.dataStreamId = streamId;
				channel.value =  val;

				boolean canEdit = false;
				String dataType = "N/A"; // "F" for float, "I" for integer, "T" for time and "S" for string
				
				// if there is a data stream called with MAC only, it's giving a friendly name for the whole MAC group
				if (streamId.length() == 12){
					/* 
					first record MAC. Later that I can match with other nameId
					Friendly name is the value of data stream with ID MAC...
					So when we see the key with MAC ID, meaning the value is the
					"Friendly Name"
					*/
					friendlyNameLUT.put(streamId, val);
				}
				// channel id layout: 12-char MAC, one separator, permission (W/R),
				// type (F/I/T/S), one separator, then the display name
				if (streamId.length() > 16) {
					// Example: "AABBCCDDEEFF_WF_Temp" gives MAC AABBCCDDEEFF, permission W, type
					// F, name "Temp". The separator characters are not checked.
					String channelMAC = streamId.substring(0, 12);
					String permission = streamId.substring(13, 14).toUpperCase();
					String type = streamId.substring(14, 15).toUpperCase();
					String dispName = streamId.substring(16);
					
					// Any permission letter other than W or R drops the channel.
					if ((permission.equals("W")) || (permission.equals("R"))) {
						if (permission.equals("W")) {   //controllable
							canEdit = true;
						}
						boolean isValidType = false;
						
						if (type.equals("F")) { //Float
							dataType = "F";
							isValidType = true;
						}
						if (type.equals("I")) { //Integer
							dataType = "I";
							isValidType = true;
						}
						if (type.equals("T")) { //Time
							dataType = "T";
							isValidType = true;
						}
						if (type.equals("S")) { //String
							dataType = "S";
							isValidType = true;
						}
						
						// Any type letter other than F, I, T or S drops the channel.
						if (isValidType == true) {
							channel.mac = channelMAC;
							channel.editable = canEdit;
							channel.dataType = dataType;
							channel.displayName = dispName;
							tempChannelList.add(channel);
						}
					}
				}
			}
			
			//assemble the channels in MAC groups
			for (int k = 0; k < friendlyNameLUT.length(); k++){
				// Only MACs that have a 12-character name stream form groups, so channels without
				// one are dropped.
				String mac = friendlyNameLUT.names().getString(k);
				List<Channel> channelGroups = new ArrayList<Channel>();
				String groupName =friendlyNameLUT.getString(mac);
				// update the current group with confirmed MAC
				for(Channel c: tempChannelList){
					if(c.mac.equals(mac)){
						channelGroups.add(c);
					}
				}
				// A named MAC with no valid channels gets no group, and a feed with no groups gets
				// no database.
				if (channelGroups.size() != 0){
					MACGroup group = new MACGroup(channelGroups, groupName);
					groupList.add(group);
				}
			}
			
			// add the group to database
			if (groupList.size() != 0) {
				Database db = new Database(groupList, db_name);
				databaseList.add(db);
			}
		}
	}
	
	/**
	 * The indices point into databaseList, then macGroups, then channelList. A value of -1 means
	 * it is unset.
	 */
	public static class DataPoint {
		
		String pointApiKey = "";
		int pointFeedId = -1;
		String newValue = "";
		String pointStreamId = "";
		
		// position of the channel within the table data
		int databaseIdx = -1;
		int groupIdx = -1;
		int channelIdx = -1;
		
		String dataToPOST = "";
		
		/**
		 * The POST body is fixed at construction with the current UTC time. The value is quoted,
		 * so "21.5" is sent as a JSON string.
		 */
		public DataPoint(String apiKey, int feedId, String streamId, String newDataValue, int atDatabase, int atGroup, int atChannel) {
			this.pointApiKey = apiKey;
			this.pointFeedId = feedId;
			this.pointStreamId = streamId;
			this.newValue = newDataValue;
			this.databaseIdx = atDatabase;
			this.groupIdx = atGroup;
			this.channelIdx = atChannel;
			// JSON Format to update
			this.dataToPOST = "{ \"datapoints\":[ {\"at\":\"" + new DateTime(DateTimeZone.UTC) + "\"," + "\"value\":" + JSONObject.quote(this.newValue) + "} ] }";
		}
	}
	
	
}
