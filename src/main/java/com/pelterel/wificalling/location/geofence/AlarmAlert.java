/*
 * Shows a geofence alert screen whose text comes from the LISTENTER extra and whose launch button
 * acts on the STATUS extra. For APPROACHING it switches Wi-Fi on if it is off and, for user type
 * "0", dials an unconditional forwarding code. For DISCONNECTED it switches Wi-Fi off and dials
 * the code that cancels forwarding. The launch button, the close button and the back key all
 * finish the activity, and preferences are read through readPreference.
 */
package com.pelterel.wificalling.location.geofence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.location.geofence.utils.FileUtils;

import java.util.ArrayList;

public class AlarmAlert extends Activity {
	MediaPlayer alarmMusic;
	private SharedPreferences mPref;
	public ArrayList<SimpleGeofence> geoListLeft = new ArrayList<SimpleGeofence>();
	public ArrayList<SimpleGeofence> geoListEnter = new ArrayList<SimpleGeofence>();
	String message = "";
	String status = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Intent intent = getIntent();
        // The starting intent must carry extras: LISTENTER supplies the message shown and STATUS
        // picks the launch action later.
        message = intent.getExtras().getString("LISTENTER");
        status = intent.getExtras().getString("STATUS");
		initView(message);
	}

	private void initView(String str){
		setContentView(R.layout.alarm_dialog);
		final TextView msg = (TextView) findViewById(R.id.alarm_msg);
		final Button launch = (Button) findViewById(R.id.alarm_launch);
		Button close = (Button) findViewById(R.id.alarm_close);

		msg.setText(str);
		launch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
				// Only APPROACHING, CONNECTED and DISCONNECTED are handled; any other status just
				// finishes.
				if(status.equals("APPROACHING")){
					if(!wm.isWifiEnabled()){
						String keepAliveFile = "KeepAlive.txt";
						String keepAliveData = "AlarmAlert: status is Approaching! Request to turn on WiFi if WiFi is off!";
						// The log entry is written only when Wi-Fi was off, so each entry marks a
						// real enable request.
						FileUtils.writeFileWithTime(keepAliveFile, keepAliveData);
						
						wm.setWifiEnabled(true);
					}
					// A user type that was never stored reads as "0", so such users also get
					// forwarding.
					String usertype = readPreference(getResources().getString(R.string.subscriber_usertype));
					if(usertype.equals("0")){
						String forwardNumber = mPref.getString(getResources().getString(R.string.subscriber_forwarded_msisdn), "");
						// GSM code 21 prefixed with ** registers unconditional forwarding. For
						// example, number 12345678 dials **21*12345678#. Without a stored number
						// nothing is forwarded.
						if(!forwardNumber.equals(""))
							callForward("**21*"+forwardNumber+"#");
					}
				}else if(status.equals("CONNECTED")){
					
				}else if(status.equals("DISCONNECTED")){
					if(wm.isWifiEnabled()){
						wm.setWifiEnabled(false);
					}
					
					// ##21# erases unconditional call forwarding; it is dialed even when no
					// forward number was stored.
					callForward("##21#");
				}
				
				finish();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});		

	}
	
	/**
	 * Dials the given code at once through ACTION_CALL; Uri.fromParts encodes the code, so its #
	 * characters stay in the number rather than being read as a URI fragment. The new-task flag
	 * lets the call screen start in its own task.
	 */
	private void callForward(String fwkey){
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.fromParts("tel", fwkey, "#"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Builds the same alert layout inside an AlertDialog; both buttons stop alarmMusic, so
	 * playSound() must have run before either is pressed. Launch also turns Wi-Fi on when it is
	 * off.
	 */
	private void showDialog(String str){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		LayoutInflater alarmDialogInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View alarmDialogView = alarmDialogInflater.inflate(R.layout.alarm_dialog, null);
		dialog.setView(alarmDialogView);
		
		final AlertDialog alarmDialog = dialog.create();
		
		final TextView msg = (TextView) alarmDialogView.findViewById(R.id.alarm_msg);
		final Button launch = (Button) alarmDialogView.findViewById(R.id.alarm_launch);
		Button close = (Button) alarmDialogView.findViewById(R.id.alarm_close);

		msg.setText(str);
		
		launch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alarmMusic.stop();
				WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
				if(!wm.isWifiEnabled()){
					wm.setWifiEnabled(true);
				}
				
				alarmDialog.dismiss();

				finish();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alarmMusic.stop();
				alarmDialog.dismiss();

				finish();
			}
		});
		
		alarmDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// the alarm sound is only created by playSound()
			if(alarmMusic!=null)
				alarmMusic.stop();
			finish();
			break;
		}
		// Returning false for every key leaves the event unconsumed, the back key included after
		// finishing.
		return false;
	}
	
	/**
	 * Plays the user's default ringtone in a loop, so it keeps sounding until stop() is called
	 * from a button or the back key.
	 */
	private void playSound(){
		alarmMusic = MediaPlayer.create(AlarmAlert.this,
				RingtoneManager.getActualDefaultRingtoneUri(AlarmAlert.this, RingtoneManager.TYPE_RINGTONE));
		alarmMusic.setLooping(true);
		alarmMusic.start();
		
	}
	/**
	 * Empty or missing values come back as "0", so callers comparing against "0" treat unset
	 * preferences as type 0.
	 */
	public String readPreference(String key) {

		String result = mPref.getString(key, "");

		if (result.equals("")) {
			result = "0";
		}
		return result;
	}
	
}
