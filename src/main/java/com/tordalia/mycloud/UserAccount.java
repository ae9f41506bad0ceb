package com.tordalia.mycloud;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * User Account
 */
public class UserAccount {
	
	private String accountUsername;
	private String accountType;
	private String accountPassword;
	private String accountDescription;
	private String accountIdentifier;
	private Bitmap accountImage;
	private Context mContext;
	
	public UserAccount(String username, String password, String type, String description, Context c) {
		accountDescription = description;
		accountUsername = username;
		accountPassword = password;
		accountType = type;
		accountIdentifier = username + type;
		mContext = c;
		Resources resources = c.getResources();
		TypedArray a = resources.obtainTypedArray(R.array.clouds);
		if(accountType.equals(Constants.AccountTypeZenrorel)) {
			accountImage = BitmapFactory.decodeResource(mContext.getResources(), a.getResourceId(0, Constants.NotFound));
		}
		else {
			accountImage = BitmapFactory.decodeResource(mContext.getResources(), a.getResourceId((a.length() - 1), Constants.NotFound));
		}
		a.recycle();
	}
	
	// Return the bitmap associated with this account.
	public Bitmap getImage() {
		return accountImage;
	}
	
	// Return description
	public String getDescription() {
		return accountDescription;
	}
	
	// Set the description to input
	public void setDescription(String description) {
		this.accountDescription = description;
	}
	
	// Returns the username assigned to this account.
	public String getUsername() {
		return accountUsername;
	}
	
	// Returns the password assigned to this account.
	public String getPassword() {
		return accountPassword;
	}
	
	// Returns the account type, e.g. Zenrorel.
	public String getType() {
		return accountType;
	}
	
	// Return this account's unique identifier
	public String getIdentifier() {
		return accountIdentifier;
	}
}
