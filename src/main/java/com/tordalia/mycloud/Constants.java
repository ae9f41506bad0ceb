/*
 * Shared string keys, labels and numbers used across the app. The account keys name the fields of
 * each JSON object that UserAccountList writes to the account file. The Zenrorel keys and data
 * codes are plain strings that other code compares against. NotFound is the shared "no match"
 * value for lookups and resource ids.
 */
package com.tordalia.mycloud;

public class Constants {

	/**
	 * Name of the file in the app's private files directory that UserAccountList reads and
	 * rewrites whole.
	 */
	public static final String AccountDataFileName = "user_accounts.json";

	public static final String AccountTypeZenrorel = "Zenrorel";
	public static final String AccountKeyUsername = "username";
	public static final String AccountKeyType = "account_type";
	public static final String AccountKeyPassword = "password";
	public static final String AccountKeyDescription = "description";
	/**
	 * The stored identifier is what accountLookup matches on; UserAccount builds it as username
	 * plus type, so "ann" with "Zenrorel" gives "annZenrorel".
	 */
	public static final String AccountKeyIdentifier = "account_identifier";

	// The Zenrorel address; the system property zenrorel.url points it at another server
	public static final String ZenrorelURL = System.getProperty("zenrorel.url", "https://api.zenrorel.com");
	/**
	 * Built once when the class is first loaded, so the system property must be set before any
	 * code touches Constants.
	 */
	public static final String ZenrorelLoginURL = ZenrorelURL + "/v2/keys";
	public static final String ZenrorelKeyId = "id";
	public static final String ZenrorelKeyResources = "resources";
	public static final String ZenrorelKeyKeys = "keys";
	public static final String ZenrorelKeyPermissions = "permissions";
	public static final String ZenrorelKeyAPIKey = "api_key";
	public static final String ZenrorelKeyTitle = "title";
	public static final String ZenrorelKeyChannels = "channels";
	public static final String ZenrorelKeyFeedId = "feed_id";
	public static final String ZenrorelKeyDeviceSerial = "device_serial";
	public static final String ZenrorelKeyDatastreams = "datastreams";
	public static final String ZenrorelKeyCurrentValue = "current_value";

	public static final String DataPermissionRead = "R";
	public static final String DataPermissionWrite = "W";
	public static final String DataTypeInt = "I";
	public static final String DataTypeFloat = "F";
	public static final String DataTypeString = "S";
	public static final String DataTypeNA = "N/A";
	public static final String DataTypeToggle = "T";

	/**
	 * These labels are both shown as row text and compared by exact string in ImageListAdapter to
	 * pick an icon, so changing the text changes both.
	 */
	public static final String ControlRenameAccount = "Rename Account";
	public static final String ControlRemoveAccount = "Remove Account";

	public static final int DataPollingPeriod = 10000;
	/**
	 * Returned by accountLookup when no entry matches, and passed as the fallback resource id in
	 * UserAccount.
	 */
	public static final int NotFound = -1;
}
