/*
 * Holds a display name and a phone number; both stay null until their setters are called.
 */
package com.ixlevio.trapcall;

public class ContactInfo {
	
	private String mDisplayName;
	private String mPhoneNumber;
	
	public ContactInfo() {
	
		
	}
	
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	
}
