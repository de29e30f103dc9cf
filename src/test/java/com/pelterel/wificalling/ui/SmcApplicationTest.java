/*
 * Robolectric tests of how the application, on start-up, rewrites the engine's settings file in
 * its files directory and restores a set of preferences. setUp takes the running application and
 * points at that file. It then clears the upgrade marker and sets the register flag, so that the
 * next onCreate call in each test acts as a first start with a file. One test writes an old file,
 * calls onCreate and reads the result back through the engine's Config, then calls onCreate again
 * to check that nothing more changes. The others cover the case with no file and the case with
 * call boost switched off.
 */
package com.pelterel.wificalling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Config;
import org.linphone.core.Factory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmcApplicationTest {

    /**
     * The application Robolectric created and has already started once; tests call its onCreate
     * again to rerun start-up.
     */
    private SmcApplication app;
    private File rc;

    @Before
    public void setUp() {
        app = (SmcApplication) RuntimeEnvironment.getApplication();
        // The settings file has a fixed name under the files directory; each test either writes it
        // before calling onCreate or leaves it absent.
        rc = new File(app.getFilesDir(), ".linphonerc");
        // onCreate has run once already, on no file; the next start is the first with one
        app.mPrefs.edit().remove("KEY_UPGRADED_RC").commit();
        // Every test starts with the register flag in this separate preference file set to true.
        app.getSharedPreferences("smcphone_pref", Context.MODE_PRIVATE).edit().putBoolean("register", true).commit();
    }

    @Test
    public void upgradesTheEngineSettingsOnce() throws Exception {
        // An old-style file: a firewall policy, IPv6, a fixed SIP port, three codecs and one
        // account with its auth info, each of which the upgrade is expected to change or drop.
        FileWriter w = new FileWriter(rc);
        w.write("[net]\nfirewall_policy=1\n[sip]\nsip_port=5060\nuse_ipv6=1\nroot_ca=x\n"
                + "[audio_codec_1]\nmime=opus\nrate=48000\nchannels=2\n"
                + "[audio_codec_2]\nmime=speex\nrate=8000\nchannels=1\n"
                + "[audio_codec_3]\nmime=mpeg4-generic\nrate=22050\nchannels=1\n"
                + "[proxy_0]\nreg_identity=sip:1@x\n[auth_info_1]\nusername=1\n");
        w.close();

        app.onCreate();

        // The file is reopened from disk, so the asserts see what onCreate wrote there.
        Config c = Factory.instance().createConfig(rc.getAbsolutePath());
        // hasEntry and hasSection return 0 when the key or section is absent, so these lines check
        // that they were removed.
        assertEquals(0, c.hasEntry("net", "firewall_policy"));
        assertEquals(0, c.hasEntry("sip", "use_ipv6"));
        // The fixed port is replaced with -1, and a TCP port of -1 is expected to be added as
        // well.
        assertEquals(-1, c.getInt("sip", "sip_port", 0));
        assertEquals(app.getFilesDir().getAbsolutePath() + "/share/linphone/rootca.pem", c.getString("sip", "root_ca", ""));
        assertEquals(0, c.getInt("audio_codec_1", "enabled", -1));
        assertEquals(16, c.getInt("audio_codec_2", "enabled", -1));
        // The third codec section is rewritten in place to another codec at 8000 Hz, and that
        // codec is disabled.
        assertEquals("G729", c.getString("audio_codec_3", "mime", ""));
        assertEquals(8000, c.getInt("audio_codec_3", "rate", 0));
        assertEquals(0, c.getInt("audio_codec_3", "enabled", -1));
        assertEquals(0, c.hasSection("proxy_0"));
        assertEquals(0, c.hasSection("auth_info_1"));
        assertEquals(-1, c.getInt("sip", "sip_tcp_port", 0));
        assertEquals("srtp", c.getString("sip", "media_encryption", ""));
        assertEquals(1, c.getInt("rtp", "disable_upnp", 0));
        assertEquals(3, c.getInt("sound", "playback_gain_db", 0));
        assertEquals(1, c.getInt("app", "push_notification", 0));
        assertRestored();

        // A snapshot of the upgraded file is taken. A second start after changing the stored
        // version must leave both the file and that version untouched, so the upgrade and the
        // restore run only once.
        String once = new String(Files.readAllBytes(rc.toPath()));
        app.mPrefs.edit().putString("VersionCode", "30").commit();
        app.onCreate();
        assertEquals(once, new String(Files.readAllBytes(rc.toPath())));
        assertEquals("30", app.mPrefs.getString("VersionCode", ""));
    }

    @Test
    public void withoutSettingsFileOnlyRestoresPreferences() {
        // With no file present, onCreate must not create one but still restores the preferences.
        app.onCreate();

        assertFalse(rc.exists());
        assertRestored();
    }

    @Test
    public void callBoostOffLeavesEverything() throws Exception {
        // With call boost switched off, start-up is expected to leave the file byte for byte as
        // written and to store no VersionCode.
        app.setCallBoostStatus(false);
        Files.write(rc.toPath(), "[net]\nfirewall_policy=1\n".getBytes());

        app.onCreate();

        assertEquals("[net]\nfirewall_policy=1\n", new String(Files.readAllBytes(rc.toPath())));
        assertFalse(app.mPrefs.contains("VersionCode"));
    }

    /**
     * The preference values that the start-up restore is expected to write; shared by the first
     * two tests.
     */
    private void assertRestored() {
        SharedPreferences p = app.mPrefs;
        assertTrue(p.getBoolean("FIRSTREGISTERORRESTORE", false));
        assertEquals("true", p.getString("first_time_startnow", ""));
        assertTrue(p.getBoolean("StartNowButWifiDisconnected", false));
        assertEquals("T", p.getString("wifi_signal_page", ""));
        assertEquals("21", p.getString("VersionCode", ""));
        assertTrue(p.getBoolean("ISFIRSTLAUNCHAPP", false));
    }
}
