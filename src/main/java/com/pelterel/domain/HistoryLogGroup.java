/*
 * Bundles a list of linphone call logs with the strings a call-history row shows. Anything derived
 * from the logs, the formatted date and the outgoing flag, comes from the first entry of the list,
 * with formatting handed to Common; the phone-type label comes from Android's contact phone-type
 * labels. Three constructors fill different subsets of fields, and the setters change fields one
 * at a time, so size and logs are not kept in step.
 */
package com.pelterel.domain;

import android.content.Context;
import android.provider.ContactsContract;

import com.pelterel.common.Common;
import com.pelterel.sipsdk.R;

import java.util.Calendar;
import java.util.List;

import org.linphone.core.CallLog;

public class HistoryLogGroup {
public static final String DATETITLE = "com.pelterel.wificalling.datetitle"; 
private String displayname;
private int size;
/**
 * -1 marks an unknown type; the logs-and-label constructor leaves it at -1, which getPhoneType
 * reports as the unknown string.
 */
private int phonetype=-1;
private String sipUri;
private boolean isMissCall;
private List<CallLog> logs;
private String displayNameDisplay;
private String phoneTypeDisplay;
private String dateTimeDisplay;
private String imageUriDisplay;
	public HistoryLogGroup(String displayname,int phonetype, String sipUri, String displayNameDisplay, String phoneTypeDisplay, boolean isMissCall,
		String dateTimeDisplay, String imageUriDisplay,
		int size, List<CallLog> logs) {
		this.displayname = displayname;
		this.phonetype = phonetype;
		this.sipUri = sipUri;
		this.displayNameDisplay = displayNameDisplay;
		this.phoneTypeDisplay = phoneTypeDisplay;
		this.dateTimeDisplay = dateTimeDisplay;		
		this.imageUriDisplay = imageUriDisplay;
		// the size is taken from the logs, not from the argument
		this.size = (logs==null) ? 0 : logs.size();
		this.isMissCall = isMissCall;
		this.logs = logs;
	}
	
	/**
	 * Display strings stay null here until their setters are called.
	 */
	public HistoryLogGroup(String sipUri, String displayname,int phonetype, boolean isMissCall,List<CallLog> logs) {
		this.sipUri = sipUri;
		this.displayname = displayname;
		this.phonetype = phonetype;
		this.size = (logs==null) ? 0 : logs.size();
		this.isMissCall = isMissCall;
		this.logs = logs;
	}
	
	/**
	 * Keeps only the logs and a label as displayname; size stays 0 whatever the list holds, and
	 * phonetype stays -1.
	 */
	public HistoryLogGroup(List<CallLog> logs, String labelYestoday) {
		this.logs = logs;
		this.displayname = labelYestoday;
	}
	
	
	public String getDateTimeDisplay() {
		return dateTimeDisplay;
	}

	public void setDateTimeDisplay(String dateTimeDisplay) {
		this.dateTimeDisplay = dateTimeDisplay;
	}

	public String getImageUriDisplay() {
		return imageUriDisplay;
	}

	public void setImageUriDisplay(String imageUriDisplay) {
		this.imageUriDisplay = imageUriDisplay;
	}

	public String getDisplayNameDisplay() {
		return displayNameDisplay;
	}

	public void setDisplayNameDisplay(String displayNameDisplay) {
		this.displayNameDisplay = displayNameDisplay;
	}

	public String getPhoneTypeDisplay() {
		return phoneTypeDisplay;
	}

	public void setPhoneTypeDisplay(String phoneTypeDisplay) {
		this.phoneTypeDisplay = phoneTypeDisplay;
	}

	public String getDisplayname() {
		return displayname;
	}
	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}
	public String getSipUri() {
		return sipUri;
	}
	public void setSipUri(String sipUri) {
		this.sipUri = sipUri;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public boolean isMissCall() {
		return isMissCall;
	}
	public void setMissCall(boolean isMissCall) {
		this.isMissCall = isMissCall;
	}
	/**
	 * Needs a non-null, non-empty list, since get(0) throws otherwise. The first log's start date
	 * in milliseconds becomes a Calendar in the default time zone before Common formats it.
	 */
	public String getDatetime(Context LogsViewContext) {
		long timeStamp = this.logs.get(0).getStartDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeStamp);
		return Common.timestampToLogDate(LogsViewContext,calendar);
	}
	
	public String getDatetimeNew(Context LogsViewContext, int logtype){
		long timeStamp = this.logs.get(0).getStartDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeStamp);
		return Common.timestampToLogDateNew(LogsViewContext, calendar, logtype);
	}
	/**
	 * Only the first log decides, so a group whose later entries differ still reports by its
	 * first.
	 */
	public boolean isOutgoingCall() {
		return Common.getCallStatus(this.logs.get(0))==Common.OUTGO;
	}
	
	public String getPhoneType(Context context){
		String phoneNumberType;
		if (phonetype != -1) {
			// getTypeLabel turns the int into a localized label, e.g. Phone.TYPE_MOBILE (2) gives
			// the mobile label; a custom type gets the unknown string as its label.
			phoneNumberType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phonetype, context.getString(R.string.unknown)).toString();
			return phoneNumberType;
		} else {
			return context.getString(R.string.unknown);
		}
	}
	public List<CallLog> getLogs() {
		return logs;
	}
	/**
	 * Replacing the list leaves size at its old count.
	 */
	public void setLogs(List<CallLog> logs) {
		this.logs = logs;
	}

}
