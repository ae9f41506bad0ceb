/*
 * Process-wide single store of user accounts, held in static fields as a JSONArray that mirrors
 * user_accounts.json and a list of UserAccount objects built from it. Each change (add, remove,
 * rename) edits the JSONArray, writes the whole array to the file, then reloads the file to
 * rebuild the account list. Accounts are matched by their stored identifier. getInstance must run
 * first, because save and load use the static context it sets.
 */
package com.tordalia.mycloud;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All user accounts stored in JSON object
 * Methods to access and modify the JSON object. 
 */
public class UserAccountList {

	/**
	 * Sets the static fields so that the load call in getInstance finds a context and an empty
	 * list ready.
	 */
	private UserAccountList(Context c) {
		jArray = new JSONArray();
		mContext = c;
		accounts = new ArrayList<UserAccount>();
	}
	
	public static UserAccountList getInstance(Context c) throws JSONException, IOException{
		if (thisUserAccountList ==  null){
			thisUserAccountList = new UserAccountList(c);
			load();
		}
		// The stored context is replaced on every call, so later file access and Toasts use the
		// most recent caller's context.
		mContext = c;
		return thisUserAccountList;
	}
	
	public void addAccount(UserAccount account) throws IOException, JSONException {
		// Duplicates are judged only by identifier (username plus type), so the same user and type
		// with a different password is rejected.
		if (Constants.NotFound == accountLookup(account)) {
			JSONObject jObj = new JSONObject();
			jObj.put(Constants.AccountKeyUsername, account.getUsername());
			jObj.put(Constants.AccountKeyPassword, account.getPassword());
			jObj.put(Constants.AccountKeyType, account.getType());
			jObj.put(Constants.AccountKeyDescription, account.getDescription());
			jObj.put(Constants.AccountKeyIdentifier, account.getIdentifier());
			jArray.put(jObj);
			save();
			// Reloading replaces jArray with a parsed copy of the file and rebuilds the account
			// list, so getAccountList reflects the change.
			load();
		}
		else {
			Toast.makeText(mContext, "Account Already Exist", Toast.LENGTH_LONG).show();
		}
	}
	
	public void removeAccount(UserAccount account) throws IOException, JSONException {
		int idxToRemove = accountLookup(account);
		if ((Constants.NotFound != idxToRemove)) {
			// Copies every entry except the matched one, keeping order; with three entries and
			// index 1, entries 0 and 2 remain.
			Vector<JSONObject> jVector = new Vector<JSONObject>();
			for (int i=0; i<jArray.length(); i++) {
				if (i != idxToRemove) {
					jVector.add(jArray.getJSONObject(i));		
				}
			}
			jArray = new JSONArray();
			for (int i=0; i<jVector.size(); i++) {
				jArray.put(jVector.elementAt(i));
			}
			save();
			load();
		}
	}
	
	public void renameAccount(UserAccount account, String newName) throws IOException, JSONException {
		int idxToRename = accountLookup(account);
		if (Constants.NotFound != idxToRename) {
			JSONObject jObj = jArray.getJSONObject(idxToRename);
			// Only the description changes; the identifier stays the same, so later lookups still
			// match this entry.
			jObj.put(Constants.AccountKeyDescription, newName);
			save();
			load();
		}
	}
	
	public ArrayList<UserAccount> getAccountList() {
		// Returns the live list that load clears and refills, so a caller holding it sees later
		// changes.
		return accounts;
	}
	
	/**
	 * Returns the index of the first entry whose identifier matches, or NotFound; an entry without
	 * the identifier key throws JSONException.
	 */
	public int accountLookup(UserAccount account) throws JSONException {
		int result = Constants.NotFound;
		for (int i=0; i< jArray.length(); i++) {
			String identifier = jArray.getJSONObject(i).getString(Constants.AccountKeyIdentifier);
			if (identifier.equals(account.getIdentifier())) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	private static void save() throws IOException, JSONException {
		FileOutputStream fos = mContext.openFileOutput(Constants.AccountDataFileName, Context.MODE_PRIVATE);
		// Overwrites the whole file with the array, indented by four spaces.
		fos.write(jArray.toString(4).getBytes("UTF-8"));
		fos.close();
	}
	
	private static void load() throws IOException, JSONException {
		String filePath = mContext.getFilesDir().getPath() + "/" + Constants.AccountDataFileName;
		File f = new File(filePath);
		// On first run an empty file is created so openFileInput can open it; empty content then
		// yields an empty array below.
		if (!f.exists()) {
			f.createNewFile();
		}
		FileInputStream fis = mContext.openFileInput(Constants.AccountDataFileName);
		InputStreamReader reader = new InputStreamReader(new BufferedInputStream(fis), "UTF-8");
		StringBuffer sb = new StringBuffer();
		while(reader.ready()) {
		    char c = (char) reader.read();
		    sb.append(c);
		} 
		reader.close();
		fis.close();
		if (sb.toString().equals("")){
			jArray = new JSONArray();
		} else {
			jArray = new JSONArray(sb.toString());
		}

		// The stored identifier is not read back; UserAccount derives it again from username and
		// type.
		accounts.clear();
		for (int i=0; i<jArray.length(); i++) {
			JSONObject obj = jArray.getJSONObject(i);
			String username = obj.getString(Constants.AccountKeyUsername);
			String password = obj.getString(Constants.AccountKeyPassword);
			String type = obj.getString(Constants.AccountKeyType);
			String description = obj.getString(Constants.AccountKeyDescription);
			UserAccount account = new UserAccount(username, password, type, description, mContext);
			accounts.add(account);
		}
	}
	
	private static UserAccountList thisUserAccountList;
	private static JSONArray jArray;
	private static Context mContext;
	private static ArrayList<UserAccount> accounts;
}
