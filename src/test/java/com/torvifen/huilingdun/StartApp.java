package com.torvifen.huilingdun;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example, not one of the tests: Robolectric plays Android starting the app, from the
 * launcher or, given -Dlink=..., from a deep link; the log goes to stdout, then the device info.
 * mvn test -Dtest=StartApp -Dlink=hld.utodraw.11fbd6bd4ca11bca:abc
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link");
        Intent intent = link == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        String activity = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup();
        System.out.println(MainActivity.obtainDeviceInfo());
    }
}
