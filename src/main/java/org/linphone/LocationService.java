/*
 * Runs as a started, unbound service that listens for position fixes and broadcasts an immediate
 * alarm when the device moves into stored geofences. onCreate registers the listener on GPS if it
 * is enabled, otherwise on the network provider. Each fix goes to checkDistance, which measures
 * every geofence centre against both the new fix and the previous fix held as strings in
 * SmcApplication. It then passes the comma-joined names of entered fences to setAlarm. onDestroy
 * unregisters the listener.
 */
package org.linphone;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.content.ContentProviderUtils;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.ui.SmcApplication;

import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends Service {
    /**
     * Log tag used by the lifecycle messages below.
     */
    private final String TAG = "LocationService";
    private LocationManager locationManager;
    /**
     * Assigned in onCreate; isGpsEnable and the dialog depend on it, so neither may run before
     * onCreate.
     */
    private Context context;
    public static final String ALARM_ALERT_ACTION = "com.pelterel.wificalling.ALARM_ALERT";
    /**
     * Only location changes matter; provider and status callbacks are left empty, and null fixes
     * are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                checkDistance(location,context);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which keeps the
        // listener registered.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        Log.i(TAG, "onLocationServiceCreate~~~~~~");
        // Before Android M, location permission is granted at install, so updates are requested
        // without a runtime check. From M on, updates are requested only if fine location is
        // granted; otherwise the service runs with no listener.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (isGpsEnable()) {
                // Fixes are delivered at most every 90000 ms (90 s) and only after moving at least
                // 1 metre.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 90000, 1, locationListener);
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 90000, 1, locationListener);
            }
        }  else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                if (isGpsEnable()) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 90000, 1, locationListener);
                } else {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 90000, 1, locationListener);
                }
            }catch (Exception e){
                e.printStackTrace();
                stopSelf();
            }
        }
    }

    // Compares the current and the last known position against each geofence;
    // an alarm is raised for the geofences that have just been entered.
    private void checkDistance(Location location,Context context) {
        SmcApplication mainApp = (SmcApplication) context.getApplicationContext();
        double lat1 = location.getLatitude();
        double lng1 = location.getLongitude();
        ArrayList<SimpleGeofence> geofences = ContentProviderUtils.Factory.get(context).getList();
        String name = "";
        String geoName = "";
        for (SimpleGeofence geofence : geofences) {
            double lat2 = geofence.getLatitude();
            double lng2 = geofence.getLongitude();
            double radius = geofence.getRadius();
            double d = gps2m(lat1, lng1, lat2, lng2);
            // A stored coordinate of zero marks "no previous fix", so the first fix only records a
            // position and cannot trigger an alarm.
            if (Double.parseDouble(mainApp.getLastestLat()) != 0 && Double.parseDouble(mainApp.getLastestLng()) != 0) {
                double Lastestd = gps2m(Double.parseDouble(mainApp.getLastestLat()), Double.parseDouble(mainApp.getLastestLng()), lat2, lng2);
                // For example, with radius 100 m, previous distance 150 m and current distance 80
                // m, the second branch matches and the fence is added to geoName. The reverse move
                // matches this first branch instead.
                if (radius < d && radius >= Lastestd) {
                    name = name.equals("") ? geofence.getName() : name + "," + geofence.getName();
                } else if (radius >= d && radius < Lastestd) {
                    geoName = geoName.equals("") ? geofence.getName() : geoName + "," + geofence.getName();
                }

                Calendar cal = Calendar.getInstance();
                String hr = cal.get(Calendar.HOUR_OF_DAY) + "";
                String min = cal.get(Calendar.MINUTE) + "";
                String sec = cal.get(Calendar.SECOND) + "";
            }
        }
        // The alarm fires only for fences just entered; the names collected in the first branch
        // are not passed on.
        if(geofences.size()!=0&&!geoName.equals("")) {
            setAlarm(context, geoName);
        }
        Log.i("onLocationChanged", lat1 + ", " + lng1);
        // The new fix is saved after all comparisons, so the next fix is compared against this
        // one.
        mainApp.setLastestLat(lat1 + "");
        mainApp.setLastestLng(lng1 + "");
    }

    public void setAlarm(Context context, String name) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setPackage restricts delivery to receivers in this app.
        Intent i = new Intent(ALARM_ALERT_ACTION).setPackage(context.getPackageName());
        i.putExtra("LISTENTER", name);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any pending alarm from an earlier call,
        // so only the latest name list is delivered.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar mCalendar = Calendar.getInstance();
        long time = mCalendar.getTimeInMillis();
        // The trigger time is the current time, so the broadcast fires immediately and wakes the
        // device if needed.
        am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    /**
     * Earth radius in metres; it scales the angular distance in gps2m into metres.
     */
    private final double EARTH_RADIUS = 6378137.0;

    // Great-circle (haversine) distance in metres
    private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        // s is the central angle in radians. For example, points at latitude 0 that are 0.001° of
        // longitude apart give about 1.745e-5 rad, which is about 111.32 m once multiplied by the
        // radius.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places, so 123.456789 becomes 1234568 / 10000.0 = 123.4568.
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onLocationServiceStart~~~~~~");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // Removing updates stops fixes from arriving after the service is gone; clearing the
            // field makes a repeat call a no-op.
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        Log.i(TAG, "onLocationServiceDestroy~~~~~~~~~~~");
    }

    /**
     * Builds a modal dialog that offers to open this app's settings page or to give up on
     * location.
     */
    private void showRequestPermissionDialog(){
        final Dialog alarmDialog = new Dialog(context, R.style.RegisteredWifiDialog);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mAlertDialog = inflater.inflate(R.layout.registered_dialog, null);
        alarmDialog.setContentView(mAlertDialog);
        alarmDialog.setCancelable(false);
        TextView tv_dialog_message1 = (TextView) mAlertDialog.findViewById(R.id.dialog_message1);
        TextView btnOk = (TextView)  mAlertDialog.findViewById(R.id.dialog_ok_btn);
        TextView btnCancel = (TextView)  mAlertDialog.findViewById(R.id.dialog_cancel_btn);
        btnCancel.setText("Ignore");
        tv_dialog_message1.setText("Please allow the Location Permission on settings,or ignore the function of location!");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmDialog.dismiss();
                SmcApplication mainApp = (SmcApplication) context.getApplicationContext();
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName()));
                // The settings screen is launched through LinphoneActivity with request code 1,
                // not from the service itself.
                LinphoneActivity.instance().startActivityForResult(intent,1);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmDialog.dismiss();
                // Ignore stops the service, so location tracking ends.
                LocationService.this.stopSelf();
            }
        });
        Window window = alarmDialog.getWindow();
        window.getAttributes();
        window.setGravity(Gravity.CENTER);
        alarmDialog.show();
    }


    private boolean isGpsEnable() {
        // This reports only whether the GPS provider is enabled; onCreate then falls back to the
        // network provider.
        LocationManager locationManager = ((LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
