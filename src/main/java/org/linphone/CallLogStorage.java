/*
 * Keeps call history in a SQLite table called "calls". The inner CallLogHelper creates the table
 * and rebuilds it on a version change. The constructor opens one writable database, which stays
 * open until close(). The updateCallLog overloads read the engine's call logs, turn one into a
 * SipCallLogItem and insert it with addCall. The query, count and delete methods filter rows by
 * direction code (1 outgoing, 0 incoming), number prefix, status and read flag, and each fetched
 * row is converted back by getCallLogItem.
 */
package org.linphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelterel.sipsdk.SipCallLogItem;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.CallLog;

public class CallLogStorage {

	/**
	 * Opened in the constructor and shared by every query and write until close() is called.
	 */
	private SQLiteDatabase  db;
	
	private static final String TABLE_NAME = "calls";
	
	/**
	 * Values stored in the integer "read" column; getCallLogItem treats any nonzero value as read.
	 */
	private static final int READ = 1;
	private static final int NOT_READ = 0;
	
	/**
	 * Direction codes stored in the "direction" column. The SQL filters write these values as the
	 * literals 1 and 0.
	 */
	private static final int OUTGOING = 1;
	private static final int INCOMING = 0;
	
	private Context context;
	
	public CallLogStorage(Context ctx) {
		context   = ctx;
		CallLogHelper helper = new CallLogHelper(context);
		db = helper.getWritableDatabase();
	}
	
	public void close() {
		db.close();
	}
	
	/**
	 * Takes the user part of a SIP URI: "sip:1234@host" gives "1234" and "sip:1234" gives "1234".
	 * Any address without the "sip:" prefix gives an empty string.
	 */
	public static String getPhoneNumber(String address) {
		String saddr = address;
		if(address.startsWith("sip:")) {
			int x = address.indexOf("@");
			if(x>0)
				saddr = address.substring(4, x);
			else
				saddr = address.substring(4);
		} else {
			saddr = "";
		}
		return saddr;
	}

	
	/**
	 * Walks the engine's call logs and stores the first one whose start date and direction code
	 * match the arguments. Only one row is inserted, because the loop breaks after it. The from,
	 * to and status arguments are not used for matching.
	 */
	public void updateCallLog(long timestamp, String from, String to, int dir, int status) {
		
		CallLog[] callLogs = LinphoneManager.getLc().getCallLogs();
		for(CallLog call : callLogs) {
			int callDir = call.getDir() == Call.Dir.Outgoing?OUTGOING:INCOMING;
			if(call.getStartDate() != timestamp || dir != callDir) {
				continue;
			}
			
			SipCallLogItem cl = new SipCallLogItem();
			String addrFrom = getPhoneNumber(call.getFromAddress().asStringUriOnly());
			String addrTo = getPhoneNumber(call.getToAddress().asStringUriOnly());			
			
			long lsTimestamp = call.getStartDate();
			int lsDuration = call.getDuration();
			Call.Status lsStatus = call.getStatus();			
			cl.from = addrFrom;
			cl.to = addrTo;
			cl.timestamp = lsTimestamp;
			cl.duration = lsDuration;
			cl.direction = callDir;
			cl.status = lsStatus.toInt();
			cl.read = false;			

			// Only outgoing calls get an aon value, read from the "dial_number" preference.
			// Incoming rows keep whatever default SipCallLogItem gives.
			if(callDir == OUTGOING) {
				cl.aon_outgoing = context.getSharedPreferences("com.pelterel.sipdemo_preferences1", Context.MODE_PRIVATE).getString("dial_number", "");
			}
			
			this.addCall(cl);
			
			break;
		}
		
	}

	/**
	 * Strips an optional "sip:" prefix and anything from "@" on. A null address is returned as
	 * null. With service set, a prefix is rewritten depending on direction. For example, an
	 * incoming "sip:19901555@h" gives "19901555" and then "1901555", and an outgoing "0419901555"
	 * gives "1901555".
	 */
	public static String getNormailizedPN(String addr, boolean service, int direction) {
		if(addr == null) 
			return addr;
		String retPN = "";
		// get start index
		int nStart = 0;
		if(addr.startsWith("sip:")) {
			nStart = 4;
		}
		// get end index
		int x = addr.indexOf("@");
		// Without "@" and without "sip:", the input is returned unchanged.
		if(x>=0)
			retPN = addr.substring(nStart, x);
		else if(nStart > 0)
			retPN = addr.substring(nStart);
		else
			retPN = addr;

		// for service
		if(service){
			if(direction==INCOMING && retPN.startsWith("19901"))
				retPN = "1901" + retPN.substring(5);
			else if(direction==OUTGOING && retPN.startsWith("0419901"))
				retPN = "1901" + retPN.substring(7);
		}		
			
		return retPN;
	}
	
	
	/**
	 * Takes the first element of the engine's call log array as the call that just ended. A row is
	 * written only when the state is End. The call argument itself is never read.
	 */
	public void updateCallLog(Call call, Call.State cstate) {
		
		CallLog[] callLogs = LinphoneManager.getLc().getCallLogs();
		CallLog cLog =	 callLogs[0];		
		
		if(cstate == Call.State.End) {
			SipCallLogItem cl = new SipCallLogItem();
			String addrFrom = getPhoneNumber(cLog.getFromAddress().asStringUriOnly());
			String addrTo = getPhoneNumber(cLog.getToAddress().asStringUriOnly());			
			Call.Dir lsDir = cLog.getDir();
			long lsTimestamp = cLog.getStartDate();
			int lsDuration = cLog.getDuration();
			Call.Status lsStatus = cLog.getStatus();			
			cl.from = addrFrom;
			cl.to = addrTo;
			cl.timestamp = lsTimestamp;
			cl.duration = lsDuration;
			cl.direction = lsDir == Call.Dir.Outgoing ? OUTGOING : INCOMING;
			cl.status = lsStatus.toInt();
			cl.read = false;			
			if(lsDir == Call.Dir.Outgoing) {
				cl.aon_outgoing = context.getSharedPreferences("com.pelterel.sipdemo_preferences1", Context.MODE_PRIVATE).getString("dial_number", "");
			}
			this.addCall(cl);
		}
	}
	
	
	/**
	 * Writes every column, including id, through replace. A row with the same id is overwritten,
	 * and an id with no row produces a new one.
	 */
	public int updateCall(SipCallLogItem cdr) {
		
		if(cdr == null) return -1;
		ContentValues values = new ContentValues();
		values.put("id",		cdr.id);
		values.put("callFrom",	cdr.from);
		values.put("callTo",	cdr.to);	
		values.put("timestamp", cdr.timestamp);
		values.put("duration",  (long) cdr.duration);
		values.put("direction", cdr.direction);
		values.put("status", 	cdr.status);
		values.put("aon", removeExtraCharacters(cdr.aon_outgoing));
		values.put("read",		cdr.read ? READ : NOT_READ);
		// replace and insert return the row id, or -1 on failure. The value is narrowed to int for
		// callers.
		long id = db.replace(TABLE_NAME,  null, values);
		return (int) id;		
	}		
	
	
	/**
	 * Leaves id out, so AUTOINCREMENT assigns a new id that is larger than any earlier one. This
	 * is what makes the "id DESC" ordering newest-first.
	 */
	public int addCall(SipCallLogItem cdr) {
		
		if(cdr == null) return -1;
		ContentValues values = new ContentValues();
		values.put("callFrom",	cdr.from);
		values.put("callTo",	cdr.to);	
		values.put("timestamp", cdr.timestamp);
		values.put("duration",  (long) cdr.duration);
		values.put("direction", cdr.direction);
		values.put("status", 	cdr.status);
		values.put("aon", removeExtraCharacters(cdr.aon_outgoing));
		values.put("read",		cdr.read ? READ : NOT_READ);
		long id = db.insert(TABLE_NAME, null, values);
		return (int) id;		
	}
	

	
	public void deleteCalls(long id) {
		db.delete(TABLE_NAME,  "id=?", new String[]{ Long.toString(id)} );
	}
	
	/**
	 * Builds an item from the cursor's current row by column name. The caller keeps the cursor
	 * open and moves it.
	 */
	private SipCallLogItem getCallLogItem(Cursor c) {
		
		SipCallLogItem cdr = new SipCallLogItem();
		
		cdr.id 			= c.getLong(c.getColumnIndex("id"));
		cdr.from 		= c.getString(c.getColumnIndex("callFrom"));
		cdr.to	 		= c.getString(c.getColumnIndex("callTo"));
		cdr.timestamp   = c.getLong(c.getColumnIndex("timestamp"));
		cdr.duration    = c.getInt(c.getColumnIndex("duration"));
		cdr.direction   = c.getInt(c.getColumnIndex("direction"));
		cdr.status		= c.getInt(c.getColumnIndex("status"));
		
		cdr.aon_outgoing = c.getString(c.getColumnIndex("aon"));
		
		cdr.read		= c.getInt(c.getColumnIndex("read")) != 0;		
		
		// Applies the same prefix rewrite as getNormailizedPN with service set. A null from or to
		// on a matching direction throws, and the calling loops catch that and skip the row.
		if(cdr.direction==INCOMING && cdr.from.startsWith("19901"))
			cdr.from = "1901" + cdr.from.substring(5);
		else if(cdr.direction==OUTGOING && cdr.to.startsWith("0419901"))
			cdr.to = "1901" + cdr.to.substring(7);
		return cdr;		
	}	
	
	public List<SipCallLogItem> getCalls() {
		
		List<SipCallLogItem> calls = new ArrayList<SipCallLogItem>();
		
		// Returns all rows, newest id first. A row that fails conversion is logged and left out,
		// not fatal.
		Cursor c = db.query(TABLE_NAME, null, null, null,  null,  null,  "id DESC");
		while (c.moveToNext()) {
			
			try {
				SipCallLogItem cdr = getCallLogItem(c);
				calls.add(cdr);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		c.close();
		
		return calls;
	}	
	

	/**
	 * TN is compared with the first 4 characters of the number, or the first 5 when it is preceded
	 * by "+". So TN "1234" matches "1234567" and "+1234567", and a TN of any other length never
	 * matches through these terms. When aon is given, outgoing rows whose aon equals it also
	 * match.
	 */
	public List<SipCallLogItem> getCallsByAON(String aon, String TN) {
		
		List<SipCallLogItem> calls = new ArrayList<SipCallLogItem>();
		Cursor c = null;
		
		if (aon == null) {
			c = db.query(TABLE_NAME, null,
				"(direction=1 and (substr(callTo,1,4)=? or substr(callTo,1,5)=?))  or (direction=0 and (substr(callFrom,1,4)=? or substr(callFrom,1,5)=?))",
				new String[]{ TN, "+" + TN, TN, "+" + TN },  null,  null,  "id DESC");
		} else {
			c = db.query(TABLE_NAME, null,
					"(direction=1 and (aon=? or substr(callTo,1,4)=? or substr(callTo,1,5)=?))  or (direction=0 and (substr(callFrom,1,4)=? or substr(callFrom,1,5)=?))",
					new String[]{ aon, TN, "+" + TN, TN, "+" + TN },  null,  null,  "id DESC");
		}

		while (c.moveToNext()) {
			
			try {
				
				SipCallLogItem cdr = getCallLogItem(c);
				calls.add(cdr);
				
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		c.close();
		return calls;
	}		
	

	public List<SipCallLogItem> getCallsByAONAndCaller(String aon, String TN, String caller) {
		
		List<SipCallLogItem> calls = new ArrayList<SipCallLogItem>();
		
		String sCaller = removeExtraCharacters(caller);
		// Needs an exact match on TN followed by the caller number with brackets, dashes, spaces
		// and "+" removed. For example, TN "12" and caller "(555) 01" compare against "1255501".
		Cursor c = db.query(TABLE_NAME, null,
				"(direction=1 and callTo=?)  or (direction=0 and callFrom=?)",
				new String[]{ TN + sCaller,TN + sCaller },  null,  null,  "id DESC");
		while (c.moveToNext()) {
			
			try {
				
				SipCallLogItem cdr = getCallLogItem(c);			
				calls.add(cdr);
				
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		c.close();
		return calls;
	}		
	
	/**
	 * Returns 0 if at least one row was updated, or -2 if none was. The id is put into the SQL
	 * text directly, not bound as an argument.
	 */
	public int markCallAsRead(long id) {
		
		ContentValues values = new ContentValues();
		values.put("read", READ);
		int rows = db.update(TABLE_NAME, values, "id="+id, null);
		
		if(rows <= 0) return -2;
		else if(rows >= 1) return 0;
		else return -3;		
	}


	public int removeCallLog(long id) {

		int rows = db.delete(TABLE_NAME, "id="+id, null);
		
		if(rows <= 0) return -2;
		else if(rows >= 1) return 0;
		else return -3;				
		
	}

	/**
	 * Uses the same exact TN-plus-cleaned-caller match as getCallsByAONAndCaller. The aon argument
	 * is ignored.
	 */
	public int removeCallLogByAONAndCaller(String aon, String TN, String caller) {
		String sCaller = removeExtraCharacters(caller);
		int rows = db.delete(TABLE_NAME,
				"(direction=1 and callTo=?)  or (direction=0 and callFrom=?)",
				new String[]{TN + sCaller,TN + sCaller });
		if(rows <= 0) return -2;
		else if(rows >= 1) return 0;
		else return -3;		
	}
	
	/**
	 * Deletes the same rows that getCallsByAON selects when aon is non-null. Binding a null aon
	 * depends on SQLiteDatabase's handling of null arguments.
	 */
	public int removeCallLogByAON(String aon, String TN) {
		
		int rows = db.delete(TABLE_NAME,
				"(direction=1 and (aon=? or substr(callTo,1,4)=? or substr(callTo,1,5)=?))  or (direction=0 and (substr(callFrom,1,4)=? or substr(callFrom,1,5)=?))",
				new String[]{aon, TN, "+" + TN, TN, "+" + TN });
		if(rows <= 0) return -2;
		else if(rows >= 1) return 0;
		else return -3;		

	}
	
	/**
	 * Counts incoming rows with status 2 whose caller starts with TN, following the same 4 or 5
	 * character rule as getCallsByAON. The aon argument is not used. count(*) always returns one
	 * row, so the first pass of the loop returns.
	 */
	public int getMissedCallCount(String aon, String TN) {

		Cursor c  = db.query(TABLE_NAME, new String[]{"count(*) as CNT"},"status=? and (direction=0 and (substr(callFrom,1,4)=? or substr(callFrom,1,5)=?))",new String[]{ "2" ,TN, "+" + TN} , null, null, null);
		while(c.moveToNext()) {
			try
			{
				int cnt = c.getInt(0);
				c.close();
				return cnt;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		c.close();		
		
		return 0;
	}
	
	public int getUnreadCallLogCount() {
		// Counts rows by fetching them all and taking the cursor's size, rather than using
		// count(*).
		Cursor c  = db.query(TABLE_NAME, null,"read=0", null , null, null, null);
		int cnt = c.getCount();
		c.close();
		return cnt;
	}
	
	/**
	 * Counts incoming rows with status 2 that are still unread. getAbortedUnreadCallCount below
	 * does the same for status 1.
	 */
	public int getMissedUnreadCallCount() {
		Cursor c  = db.query(TABLE_NAME, null,"direction=0 and status=2 and read=0", null , null, null, null);
		int cnt = c.getCount();
		c.close();
		return cnt;
		
	}

    public int getAbortedUnreadCallCount() {
        Cursor c  = db.query(TABLE_NAME, null,"direction=0 and status=1 and read=0", null , null, null, null);
        int cnt = c.getCount();
        c.close();
        return cnt;

    }

	/**
	 * Removes "(", ")", "-", " " and "+" in turn, so "+1 (555) 01-2" becomes "1555012". A null
	 * input throws inside the try block, which is logged, and null is returned.
	 */
	private String removeExtraCharacters(String sCaller) {

		try
		{
			sCaller = sCaller.replace("(", "");
			sCaller = sCaller.replace(")", "");
			sCaller = sCaller.replace("-", "");
			sCaller = sCaller.replace(" ", "");
			sCaller = sCaller.replace("+", "");
		}
		catch(Exception ex)
		{
			Log.e("Cal Reciever_R", ex.toString());
		}

		return sCaller;
	}
	
	class CallLogHelper extends SQLiteOpenHelper {
		
		private static final String DATABASE_NAME = "smcsip";
		/**
		 * Changing this number makes onUpgrade run when the database is next opened.
		 */
		private static final int    DATABASE_VERSION = 5;
		
		
		
		CallLogHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE calls (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"callFrom TEXT, callTo TEXT, aon TEXT, timestamp INTEGER, duration INTEGER, status INTEGER, direction INTEGER, " +
					" read INTEGER, syncid TEXT);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			// On any version change the table is dropped and recreated, so all stored call history
			// is lost.
			db.execSQL("DROP TABLE IF EXISTS calls;");
			onCreate(db);
		}
	
	}
	
	
	
	
	
}
