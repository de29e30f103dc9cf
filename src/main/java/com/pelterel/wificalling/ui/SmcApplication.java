/*
 * Keeps app-wide state in the default shared preferences and runs a one-time upgrade of the
 * Linphone config when the process starts. onCreate writes a startup marker to a file, opens the
 * preferences into mPrefs, gives the context to the Linphone preferences, turns on location
 * library debug output and then calls tryUpgrade. Most other methods are getter and setter pairs
 * over mPrefs: getters return a fixed default when a key is absent, and every setter commits
 * synchronously. startLocationRefresh restarts the location library with a new interval and stores
 * that interval. tryUpgrade rewrites .linphonerc in the files directory and can reset onboarding
 * flags from a separate preference file.
 */
package com.pelterel.wificalling.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelterel.sipsdk.SipSDKApplication;
import com.pelterel.wificalling.location.geofence.utils.FileUtils;
import com.pelterel.wificalling.location.littlefluffylocationlibrary.LocationLibrary;

import java.io.File;
import java.util.Calendar;

import org.linphone.LinphonePreferences;
import org.linphone.core.Config;
import org.linphone.core.Factory;

public class SmcApplication extends Application implements SipSDKApplication{

    /**
     * Assigned in onCreate and null before that, so the accessors below need onCreate to have run.
     */
    public SharedPreferences  mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any other setup, so the marker is written even if a later step fails.
        FileUtils.writeFileWithTime("KeepAlive.txt","--------SmcApplication onCreate--------");

        //1为默认缩放比例，表示不缩放。
        getResources().getConfiguration().fontScale = 1.0F;

        Log.d("TestApplication", "onCreate()");
        // Must be assigned before tryUpgrade, which reads and writes through mPrefs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Push tokens can arrive before any service runs
        LinphonePreferences.instance().setContext(this);

        //扩展区域 LITTLE FLUFFY LOCATION LIBRARY ------------------------
        LocationLibrary.showDebugOutput(true);
        //-----------------------------------------------------------

        tryUpgrade();

    }

    //設置及獲取最後的緯度
    public String getLastestLat() {
        // Returns "0" both when the key is absent and when reading throws, for example a
        // ClassCastException if the key holds a non-string value, or a NullPointerException if
        // mPrefs is not yet set.
        String lat = "0";
        try{
            lat = mPrefs.getString("LASTESTLAT", "0");
        }catch (Exception e){
            lat = "0";
        }

        return lat;
    }

    /**
     * Latitude is stored as a string, matching getLastestLat's string read.
     */
    public void setLastestLat(String lastest_lat) {
        mPrefs.edit().putString("LASTESTLAT", lastest_lat).commit();
    }

    /**
     * Same fallback as getLastestLat: "0" for a missing key or any exception.
     */
    public String getLastestLng() {
        String lng = "0";
        try{
            lng = mPrefs.getString("LASTESTLNG", "0");
        }catch (Exception e){
            lng = "0";
        }
        return lng;
    }

    //Location設置刷新時間（秒），並存檔
    public void startLocationRefresh(int TimeSec) {
        // The running alarm and listener are stopped and the initialised flag is cleared before
        // the library is set up again with the new interval and restarted.
        LocationLibrary.stopAlarmAndListener(this);
        LocationLibrary.initialised = false;
        // Used for both interval arguments; for example 90 seconds gives 90000 ms. TimeSec must
        // not exceed 2147483, or the int product does not fit.
        int minUpdateTimeMillis = TimeSec * 1000;
        LocationLibrary.initialiseLibrary(this, minUpdateTimeMillis, minUpdateTimeMillis, "com.pelterel.wificalling");
        LocationLibrary.startAlarmAndListener(this);

        // Stored as text, so 90 becomes "90", the same form that getRefreshLocationTime returns by
        // default.
        setRefreshLocationTime(TimeSec + "");
    }

    public void setLastestLng(String lastest_lng) {
        mPrefs.edit().putString("LASTESTLNG", lastest_lng).commit();
    }

    public String getWifiMacAddress() {
        // Empty string when no MAC has been stored.
        return mPrefs.getString("WifiMacAddress", "");
    }

    public void setWifiMacAddress(String mac) {
        mPrefs.edit().putString("WifiMacAddress", mac).commit();
    }

    //設置及獲取CallBoost開關
    @Override
    public boolean getCallBoostStatus() {
        // Defaults to true when never set, so on a fresh preference file tryUpgrade takes its
        // rewrite branch.
        return mPrefs.getBoolean("CALLBOOSTSTATUS", true);
    }

    public void setCallBoostStatus(boolean callboost) {
        mPrefs.edit().putBoolean("CALLBOOSTSTATUS", callboost).commit();
    }

    //取消跳dialog對錯， （只跳手動callforward dialog）
    public boolean getShowDialog() {
        // Defaults to false.
        return mPrefs.getBoolean("SHOWDIALOG", false);
    }

    public void setShowDialog(boolean show) {
        mPrefs.edit().putBoolean("SHOWDIALOG", show).commit();
    }

    //設置及獲取当前使用 Location refresh time (设置单位 秒)
    public String getRefreshLocationTime() {
        // Seconds as text; "90" when never set.
        return mPrefs.getString("RefreshLocationTime", "90");
    }

    public void setRefreshLocationTime(String time) {
        mPrefs.edit().putString("RefreshLocationTime", time).commit();
    }

    //設置及獲取當前登入Sip Phone Number
    public String getMsisdn() {
        // Returns "106" when no number has been stored.
        return mPrefs.getString("MSISDN", "106");
    }

    public void setMsisdn(String msisdn) {
        mPrefs.edit().putString("MSISDN", msisdn).commit();
    }

    //設置及獲取 是否剛第一次登入或是AppRestore
    public boolean getFirstRegisterOrRestore() {
        // Defaults to true until something stores false; tryUpgrade sets it back to true when it
        // restores a prior registration.
        return mPrefs.getBoolean("FIRSTREGISTERORRESTORE", true);
    }

    public void setFirstRegisterOrRestore(boolean frore) {
        mPrefs.edit().putBoolean("FIRSTREGISTERORRESTORE", frore).commit();
    }

    //設置及獲取  是否正在 LiN to Sub
    public boolean getLinToSub() {
        // Defaults to true.
        return mPrefs.getBoolean("LinToSub", true);
    }

    public void setLinToSub(boolean linToSub) {
        mPrefs.edit().putBoolean("LinToSub", linToSub).commit();
    }

    // 设置和获取 启动事 Wifi是否断开
    public boolean getStartNowButWifiDisconnected() {
        // Defaults to false; tryUpgrade sets it to true when it restores a prior registration.
        return mPrefs.getBoolean("StartNowButWifiDisconnected", false);
    }

    public void setStartNowButWifiDisconnected(boolean startNowButWifiDisconnected) {
        mPrefs.edit().putBoolean("StartNowButWifiDisconnected", startNowButWifiDisconnected).commit();
    }

    //第一次开启app 如果是 cf 则手动开启；如果是 LIN to Sub 则点Start Now
    // accept call后，就不再弹出dialog
    public boolean getFirstCallForward() {
        // Defaults to true until set otherwise.
        return mPrefs.getBoolean("FirstCallForward", true);
    }

    public void setFirstCallForward(boolean firstCallForward) {
        mPrefs.edit().putBoolean("FirstCallForward", firstCallForward).commit();
    }

    //紀錄最後一天app被開啟的時間
    public long getLastestTimeLaunchApp() {
        // 默認值：一天之前
        Calendar oneDayBefore = Calendar.getInstance();
        // The default is computed on each call as the current time minus one calendar day, so with
        // no stored value the result is 24 hours before now in epoch milliseconds.
        oneDayBefore.add(Calendar.DAY_OF_YEAR,-1);

        return mPrefs.getLong("LastestTimeLaunchApp", oneDayBefore.getTimeInMillis());
    }

    public void setLastestTimeLaunchApp(long lastestTimeLaunchApp) {
        mPrefs.edit().putLong("LastestTimeLaunchApp", lastestTimeLaunchApp).commit();
    }

    //checkVersionCode
    public String getCheckVersionCode() {
        // Empty string when never set.
        return mPrefs.getString("checkVersionCode", "");
    }

    public void setCheckVersionCode(String versionCode) {
        mPrefs.edit().putString("checkVersionCode", versionCode).commit();
    }

    //Call State 記錄touch 到哪一個按鍵
    public boolean getCallMuteState() {
        // The mute, speaker and keypad states each default to false.
        return mPrefs.getBoolean("CallMuteState", false);
    }

    public void setCallMuteState(boolean status) {
        mPrefs.edit().putBoolean("CallMuteState", status).commit();
    }

    public boolean getCallSpeakerState() {
        return mPrefs.getBoolean("CallSpeakerState", false);
    }

    public void setCallSpeakerState(boolean status) {
        mPrefs.edit().putBoolean("CallSpeakerState", status).commit();
    }

    public boolean getCallShowKeypadState() {
        return mPrefs.getBoolean("CallShowKeypadState", false);
    }

    public void setCallShowKeypadState(boolean status) {
        mPrefs.edit().putBoolean("CallShowKeypadState", status).commit();
    }

    //Call SwapModel State 記錄touch 到哪一個按鍵
    public boolean getCallSwapMuteState() {
        // The swap-mode mute, speaker and keypad states also default to false.
        return mPrefs.getBoolean("CallSwapMuteState", false);
    }

    public void setCallSwapMuteState(boolean status) {
        mPrefs.edit().putBoolean("CallSwapMuteState", status).commit();
    }

    public boolean getCallSwapSpeakerState() {
        return mPrefs.getBoolean("CallSwapSpeakerState", false);
    }

    public void setCallSwapSpeakerState(boolean status) {
        mPrefs.edit().putBoolean("CallSwapSpeakerState", status).commit();
    }

    public boolean getCallSwapShowKeypadState() {
        return mPrefs.getBoolean("CallSwapShowKeypadState", false);
    }

    public void setCallSwapShowKeypadState(boolean status) {
        mPrefs.edit().putBoolean("CallSwapShowKeypadState", status).commit();
    }

    //一次性升級 .linphonerc 及 sharedpreferences
    private void tryUpgrade(){

        // Once the flag is true, later launches only log and skip all upgrade work.
        if(this.mPrefs.getBoolean("KEY_UPGRADED_RC", false))
        {
            Log.i("DBG", "Checked: already upgraded linphonerc");
        } else {
            // The flag is committed before any upgrade work, so if a later step throws, the
            // upgrade is not retried on the next launch.
            this.mPrefs.edit().putBoolean("KEY_UPGRADED_RC", true).commit();
            Log.i("DBG", "Checked: try to upgrade linphonerc...");

            // If call boost is off, the flag is still set and nothing is rewritten, so this
            // upgrade does not run later even if call boost is turned on.
            if (SmcApplication.this.getCallBoostStatus()) {
                Log.i("DBG", "Checked: CallBoostStatus, upgrade linphonerc...");

                String appfileDirectory = this.getFilesDir().getAbsolutePath();
                // The config is read from .linphonerc directly under the app's files directory.
                File lrc = new File(appfileDirectory + "/.linphonerc");

                if (lrc.exists()) {
                    Config mConfig = Factory.instance().createConfig(lrc.getAbsolutePath());

                    // hasEntry and hasSection return an int, and 1 means the entry is present.
                    if ( mConfig.hasEntry("net", "firewall_policy") == 1)
                        mConfig.cleanEntry("net", "firewall_policy");

                    if ( mConfig.hasEntry("sip", "sip_port") == 1)
                        mConfig.setInt("sip", "sip_port", -1);

                    if ( mConfig.hasEntry("sip", "use_ipv6") == 1)
                        mConfig.cleanEntry("sip", "use_ipv6");


                    //rootca.pem
                    String rootca = appfileDirectory + "/share/linphone/rootca.pem";

                    // root_ca is redirected to the bundled file under the files directory only if
                    // the key already exists.
                    if ( mConfig.hasEntry("sip", "root_ca") == 1)
                        mConfig.setString("sip", "root_ca", rootca);

                    mConfig.setInt("sip", "store_auth_info", 1);


                    //-------------------------------------------------------------
                    //# Set SIP over UDP
                    mConfig.setInt("sip", "sip_tcp_port", -1);
                    // The TCP and TLS ports are set on every upgrade, unlike sip_port and root_ca,
                    // which are touched only when present.
                    mConfig.setInt("sip", "sip_tls_port", -1);

                    mConfig.setInt("sip", "use_rfc2833", 1);

                     // Forces SRTP media encryption whether or not the key existed.
                     mConfig.setString("sip", "media_encryption", "srtp");

                    mConfig.setInt("rtp", "disable_upnp", 1);

                    //稍微調整音量
                    mConfig.setInt("sound", "echocancellation", 1);
                    // Raises playback gain by 3 dB and turns echo cancellation on.
                    mConfig.setInt("sound", "playback_gain_db", 3);

                    // Points the certificate path at a user-certs folder under the files
                    // directory.
                    mConfig.setString("misc", "user_certificates_path", appfileDirectory + "/user-certs");

                    //調整codec優先權 （可以變向決定使用哪個codec
                    for (int i = 1; i < 25; ++i)
                    {
                        // Walks sections audio_codec_1 through audio_codec_24, because the bound
                        // stops before 25.
                        String section = "audio_codec_" + i;

                        // A section is skipped unless it has all three of mime, rate and channels.
                        if (mConfig.hasSection(section) == 1
                                && (mConfig.hasEntry(section, "mime") == 1)
                                && (mConfig.hasEntry(section, "rate") == 1)
                                && mConfig.hasEntry(section, "channels") == 1)
                        {

                            String mime = mConfig.getString(section, "mime", "");
                            int rate = mConfig.getInt(section, "rate", 0);
                            // The first matching branch decides the result, and mime is compared
                            // case-sensitively. For example, PCMU/8000/1 gets enabled 16,
                            // speex/16000/1 gets enabled 0, and codecs matching no branch are left
                            // as they were.
                            int channels = mConfig.getInt(section, "channels", 0);

                            //opus/48000/2、speex/16000/1 和 speex/32000/1 要disable
                            if (mime.equals("opus") && rate == 48000 && channels == 2)
                                mConfig.setInt(section, "enabled", 0);

                            else if (mime.equals("speex") && rate == 16000 && channels == 1)
                                mConfig.setInt(section, "enabled", 0);

                            else if (mime.equals("speex") && rate == 32000 && channels == 1)
                                mConfig.setInt(section, "enabled", 0);

                            else if (mime.equals("speex") && rate == 8000 && channels == 1)
                                mConfig.setInt(section, "enabled", 16);

                            else if (mime.equals("PCMU") && rate == 8000 && channels == 1)
                                mConfig.setInt(section, "enabled", 16);

                            else if (mime.equals("PCMA") && rate == 8000 && channels == 1)
                                mConfig.setInt(section, "enabled", 16);

                            else if (mime.equals("SILK") && rate == 16000 && channels == 1)
                                mConfig.setInt(section, "enabled", 16);

                            else if (mime.equals("opus") && rate == 48000 && channels == 2)
                                mConfig.setInt(section, "enabled", 16);

                            else if (mime.equals("mpeg4-generic") && rate == 22050 && channels == 1) {
                                // This section is turned into a disabled G729 entry at 8000 Hz,
                                // and its channels value stays 1.
                                mConfig.setString(section, "mime", "G729");
                                mConfig.setInt(section, "rate", 8000);
                                mConfig.setInt(section, "enabled", 0);
                            } else if (mime.equals("mpeg4-generic") && rate == 32000 && channels == 1) {
                                // This section is turned into a disabled L16 entry at 44100 Hz.
                                mConfig.setString(section, "mime", "L16");
                                mConfig.setInt(section, "rate", 44100);
                                mConfig.setInt(section, "enabled", 0);
                            }

                        }
                    }

                    //push_notification  0->disable, 1->enable
                    mConfig.setInt("app", "push_notification", 1);

                    // Sets wifi_only to 0.
                    mConfig.setInt("app", "wifi_only", 0);

                    //清除遺留下來的 proxy_* 和 auth_info_* section
                    for (int i = 0; i < 10; i++) {
                        // Only indices 0 through 9 are cleared; proxy and auth_info sections
                        // numbered 10 or higher stay.
                        if (mConfig.hasSection("proxy_" + i) == 1)
                            mConfig.cleanSection("proxy_" + i);

                        if (mConfig.hasSection("auth_info_" + i) == 1)
                            mConfig.cleanSection("auth_info_" + i);
                    }

                    mConfig.setInt("app", "random_port", 1);

                    // Writes the changes back to the file; the edits above change only the
                    // in-memory config until this call.
                    mConfig.sync();

                    Log.i("DBG", "Checked: .linphonerc UPGRADED.");
                    // Logs the whole resulting config.
                    Log.i("DBG", mConfig.dump());

                } else {
                    Log.i("DBG", "Checked: .linphonerc does not exist...");
                }

                //之前已經register 成功了，需要restore 信息
                SharedPreferences sharedPreferences = this.getSharedPreferences("smcphone_pref", MODE_MULTI_PROCESS);
                boolean reg = sharedPreferences.getBoolean("register", false);

                if (reg) {
                    // The restore flags are batched into one editor and committed once.
                    // "VersionCode" is a different key from the one getCheckVersionCode reads.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("FIRSTREGISTERORRESTORE", true);
                    editor.putString("first_time_startnow", "true");
                    editor.putBoolean("StartNowButWifiDisconnected", true);
                    editor.putString("wifi_signal_page", "T");
                    editor.putString("VersionCode", "21");
                    editor.putBoolean("ISFIRSTLAUNCHAPP",true);
                    editor.commit();
                    Log.i("DBG", "Checked: sharedprefences UPGRADED.");
                }
            }
        }
    }

    @Override
    public Application getSipApplication() {
        // Hands this application object to the SIP SDK.
        return this;
    }

}
