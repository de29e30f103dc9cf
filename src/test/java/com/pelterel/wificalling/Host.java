package com.pelterel.wificalling;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import cdgw.CdgwServer;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HttpParam;
import com.pelterel.domain.Subscriber;

import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests and the start example: starts the activities and services
 * the app asks for, delivers activity results, holds the phone's Wi-Fi state, and runs the
 * stand-in subscriber server the app is pointed at.
 */
public class Host {
    public static CdgwServer server;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (the phone, settings, the market), in the order sent. */
    public final List<Intent> external = new ArrayList<>();
    public final Application app;

    public Host() {
        try {
            if (server == null) {
                server = CdgwServer.start(0, 0);
                // the first answer loads the server's classes, slower than the app's timeouts
                new java.net.URL(server.baseUrl() + "maps/api/geocode/json?latlng=22.3,114.2").openStream().close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("cdgw.url", server.baseUrl());
        System.setProperty("geocode.url", server.baseUrl().substring(0, server.baseUrl().length() - 1));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The phone joins the Wi-Fi network named ssid (Android quotes it), or leaves all with null. */
    public void wifi(String ssid, String bssid, int netId) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        boolean on = ssid != null;
        if (on) {
            // Android's getSSID() puts the quotes around the name itself
            shadowOf(info).setSSID(ssid.matches("\".*\"") ? ssid.substring(1, ssid.length() - 1) : ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setNetworkId(netId);
        }
        shadowOf(wm).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on ? ni : null); // null clears every network's info: set the Wi-Fi one after
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        // sticky, as on the phone: a receiver registered later gets the state at once
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    }

    /** Networks in range: ssid, capabilities ("" for open) and level in dBm, three per network. */
    public void scan(String... ssidCapsLevel) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssidCapsLevel.length; i += 3) {
            ScanResult r = new ScanResult();
            r.SSID = ssidCapsLevel[i];
            r.BSSID = String.format("02:00:00:00:00:%02x", i);
            r.capabilities = ssidCapsLevel[i + 1];
            r.level = Integer.parseInt(ssidCapsLevel[i + 2]);
            results.add(r);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** The phone's contacts and its media store (pictures), as the stand-in providers. */
    public void contactsAndMedia() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(ContactsProvider.class).create(info);
        info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaProvider.class).create(info);
    }

    /** Installs another app of the phone whose activity handles the action (e.g. the gallery's PICK). */
    public void install(String pkg, String action, String scheme) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /** The other app that the top activity started for a result answers it. */
    public void answer(Intent sent, int resultCode, Intent data) {
        shadowOf(current()).receiveResult(sent, resultCode, data);
        pump();
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        if (!activities.isEmpty()) {
            top().pause();
        }
        activities.add(c);
        c.setup();
        return c.get();
    }

    private ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    public Activity current() {
        return activities.isEmpty() ? null : top().get();
    }

    /**
     * Runs what is due on the UI thread, then starts what the app asked for and closes what it
     * finished, until nothing more happens.
     */
    public void pump() {
        boolean more = true;
        while (more) {
            more = false;
            shadowOf(Looper.getMainLooper()).idle();
            more = fireDueAlarms();
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String cls = i.getComponent().getClassName();
                ServiceController<? extends Service> s = services.get(cls);
                if (s == null) {
                    s = Robolectric.buildService(serviceClass(cls), i).create();
                    services.put(cls, s);
                }
                s.withIntent(i).startCommand(0, 1);
                more = true;
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
                if (s != null) s.destroy();
                more = true;
            }
            List<Intent> started = new ArrayList<>();
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(0, i); // newest comes first
            }
            for (Intent s : started) {
                i = s;
                ComponentName cn = i.getComponent();
                if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                    if (!toRunning(i)) start(activityClass(cn.getClassName()), i);
                } else {
                    external.add(i);
                }
                more = true;
            }
            for (int k = activities.size() - 1; k >= 0; k--) {
                ActivityController<? extends Activity> c = activities.get(k);
                if (c.get().isFinishing()) {
                    boolean wasTop = k == activities.size() - 1;
                    activities.remove(k);
                    c.pause().stop().destroy();
                    if (wasTop && !activities.isEmpty()) {
                        Activity below = top().get();
                        if (forResult(c)) {
                            shadowOf(below).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                        }
                        top().resume();
                    }
                    more = true;
                }
            }
        }
    }

    /** Whether the activity was started for a result: Android then hands it back, RESULT_CANCELED too. */
    private static boolean forResult(ActivityController<? extends Activity> c) {
        Object started = Shadow.extract(ReflectionHelpers.getField(c.get(), "mInstrumentation"));
        Object code = ((Map<?, ?>) ReflectionHelpers.getField(started, "intentRequestCodeMap")).get(new Intent.FilterComparison(c.getIntent()));
        return code != null && (int) ReflectionHelpers.getField(code, "requestCode") >= 0;
    }

    /** The alarms whose time has come go off (their PendingIntents are sent). */
    private boolean fireDueAlarms() {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                am.fireAlarm(a);
                fired = true;
            }
        }
        return fired;
    }

    /** A singleTask activity already running takes the intent (onNewIntent); the ones above it close. */
    private boolean toRunning(Intent i) {
        ActivityInfo info = i.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null || info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) return false;
        for (int k = activities.size() - 1; k >= 0; k--) {
            if (activities.get(k).get().getClass().getName().equals(info.name) && !activities.get(k).get().isFinishing()) {
                boolean below = k < activities.size() - 1;
                while (activities.size() > k + 1) activities.remove(activities.size() - 1).pause().stop().destroy();
                activities.get(k).newIntent(i);
                if (below) activities.get(k).resume();
                return true;
            }
        }
        return false;
    }

    /** Pumps until cond holds, letting the app's threads run; fails after 10 s. */
    public void waitFor(BooleanSupplier cond) {
        long end = System.nanoTime() + 10_000_000_000L;
        pump();
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            pump();
        }
    }

    /**
     * What sign-up leaves behind for msisdn: the subscriber known to the server, its record and
     * SIP account in the preferences, and the sign-up flag.
     */
    public void signedUp(String msisdn) {
        try {
            Subscriber s = signUpOnServer(msisdn);
            app.getSharedPreferences("smcphone_pref", Context.MODE_PRIVATE).edit().putBoolean("register", true).commit();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.subscriber_msisdn), msisdn)
                    .putString(app.getString(R.string.subscriber_token), s.getToken())
                    .putString(app.getString(R.string.subscriber_usertype), s.getUsertype())
                    .putString(app.getString(R.string.subscriber_forwarded_msisdn), s.getForwarded_msisdn())
                    .putString(app.getString(R.string.pref_username_key), msisdn)
                    .putString(app.getString(R.string.pref_passwd_key), "pw")
                    .putString(app.getString(R.string.pref_domain_key), app.getString(R.string.default_domain))
                    .commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** msisdn signed up at the server: its code asked for and verified. */
    public static Subscriber signUpOnServer(String msisdn) throws Exception {
        SubscriberHttpApi api = new SubscriberHttpApi("", "");
        HttpParam p = new HttpParam();
        p.setId(msisdn);
        p.setTitle("MR");
        p.setName("Tom");
        p.setLanguage("ENG");
        api.subscriberSetup(p);
        p.setCode(server.lastCode(msisdn));
        return api.subscriberVerify(p);
    }

    /** An access point paired at the server for the subscriber. */
    public static void pair(String msisdn, String token, String bssid, String ap, String name) throws Exception {
        pair(msisdn, token, bssid, ap, name, 22.3);
    }

    /** The same, at latitude lat. */
    public static void pair(String msisdn, String token, String bssid, String ap, String name, double lat) throws Exception {
        HttpParam p = new HttpParam();
        p.setId(msisdn);
        p.setToken(token);
        p.setBssid(bssid);
        p.setAp(ap);
        p.setLocName(name);
        p.setLocAddr("1 Nathan Road");
        p.setLocLat(String.valueOf(lat));
        p.setLocLong("114.17");
        p.setLocRadius("");
        new SubscriberHttpApi("", "").subscriberPairing(p);
    }

    /** A GPS fix at lat, lng; the next one is taken after the location watch's 90 s interval. */
    public void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        pump();
    }

    /** The texts the user sees: the top activity's shown views, then a showing dialog's. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (!activities.isEmpty()) {
            texts(top().get().getWindow().getDecorView(), sb);
        }
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("[dialog]");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(android.view.View v, StringBuilder sb) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (t.length() > 0) sb.append(t).append(" | ");
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** Ends the run as Android ends the process: everything stops and static state is gone. */
    public void close() {
        for (int k = activities.size() - 1; k >= 0; k--) {
            try {
                activities.get(k).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
        activities.clear();
        services.clear();
        for (String cls : new String[] {"com.pelterel.wificalling.subscriber.SubscriberActivity", "com.pelterel.wificalling.ui.CTelephoneInfo"}) {
            clearStatic(cls, "instance");
        }
        com.pelterel.common.Common.enableCall = false;
    }

    private static void clearStatic(String cls, String field) {
        try {
            Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
