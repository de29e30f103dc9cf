package com.pelterel.wificalling;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): runs the app the way Android starts it, from the manifest's
 * MAIN/LAUNCHER activity with the real Application, against the stand-in subscriber server, on a
 * phone connected to a home Wi-Fi, and prints what the screen then shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.contactsAndMedia();
        host.wifi("Home", "aa:bb:cc:dd:ee:01", 1);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(host.app, launcher.activityInfo.name);
        System.out.println("Starting " + launcher.activityInfo.name + " against the stand-in server " + Host.server.baseUrl());
        host.start(Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class), launch);
        host.waitFor(() -> host.current() != null && !host.current().getClass().getName().equals(launcher.activityInfo.name));
        System.out.println("Screen: " + host.current().getClass().getSimpleName());
        System.out.println(host.screen());
        host.close();
    }
}
