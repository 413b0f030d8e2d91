/*
 * Robolectric tests for MainActivity, the activity that launcher and deep-link intents resolve to,
 * and for its static helpers that Qt calls. Intents are first resolved through the manifest, so a
 * test fails if the intent filters stop matching MainActivity. Messages the activity sends to Qt
 * are observed as log entries under the Qt tag, read in order by qt(), which
 * ImagePickerActivityTest also uses. Each test of a static helper sets up an activity before
 * calling it.
 */
package com.torvifen.huilingdun;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URI scheme the manifest maps to MainActivity; only the text after the colon reaches Qt,
     * so SCHEME + ":abc" sends abc.
     */
    static final String SCHEME = "hld.utodraw.11fbd6bd4ca11bca";
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the Qt stand-in received, in order. */
    static List<String> qt() {
        // Entries come back in logging order, so tests can assert the exact sequence of messages.
        return ShadowLog.getLogsForTag("Qt").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Starts MainActivity with the intent that Android resolves to it through the manifest. */
    private ActivityController<MainActivity> start(Intent intent) {
        // resolveActivity returns null when no filter matches, so a broken manifest fails here
        // with a NullPointerException before the activity is built.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Immersive mode requires all four checks together: a #333333 status bar, a transparent
     * navigation bar, the system-bar background flag, and exactly these four system UI flags with
     * no others set.
     */
    private static void assertImmersive(Window window) {
        assertEquals(Color.parseColor("#333333"), window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void launchSetsImmersiveModeAgainOnFocusAndTouch() {
        MainActivity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        Window window = activity.getWindow();
        assertImmersive(window);
        // The status bar is turned red before each trigger, so the next check proves the colours
        // were applied again rather than merely kept.
        window.setStatusBarColor(Color.RED);
        activity.onWindowFocusChanged(true);
        assertImmersive(window);
        window.setStatusBarColor(Color.RED);
        // A single ACTION_DOWN at the origin, passed through dispatchTouchEvent, is enough to
        // restore the mode.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertImmersive(window);
    }

    @Test
    public void deepLinkReachesQtAtLaunchAndThroughOnNewIntent() {
        ActivityController<MainActivity> controller = start(link(SCHEME + ":abc"));
        // newIntent delivers the second link to the running instance; both links arrive in order,
        // the first from the launch intent.
        controller.newIntent(link(SCHEME + ":def"));
        assertEquals(List.of("sendMessageToQt: abc", "sendMessageToQt: def"), qt());
    }

    @Test
    public void otherSchemeOrNoDataSendsQtNothing() {
        // An https link and an intent with no data both reach the activity but send Qt nothing,
        // since only the app's own scheme is forwarded.
        Robolectric.buildActivity(MainActivity.class, link("https://example.com/abc")).setup().newIntent(new Intent());
        assertEquals(List.of(), qt());
    }

    @Test
    public void storagePermissionIsCheckedRequestedAndItsResultForwardedToQt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Robolectric grants no permissions by default, so the check starts false.
        assertFalse(MainActivity.checkAppPermission());
        MainActivity.requestNativePermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request asks for write storage alone, under code 2, the same code the result
        // callback receives below.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result reaches Qt as code, permissions and grant values, with PERMISSION_GRANTED
        // printed as 0.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(MainActivity.checkAppPermission());
        assertEquals(List.of("permissionsResultFromSystem: 2, [" + WRITE_EXTERNAL_STORAGE + "], [0]"), qt());
    }

    @Test
    public void deviceInfoGivesVersionChannelSavedIdCpuAndMemory() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // The saved id comes back as devid in the JSON.
        MainActivity.saveDeviceId("dev-42");
        JSONObject info = new JSONObject(MainActivity.obtainDeviceInfo());
        assertEquals("1.0.1", info.getString("version"));
        assertEquals("official", info.getString("channel"));
        assertEquals("dev-42", info.getString("devid"));
        // Under Robolectric the cpu field is a single dash.
        assertEquals("-", info.getString("cpu"));
        // Memory is given in gigabytes with one decimal, such as 3.8G, and must be at least 1G
        // because the leading digit cannot be zero.
        assertTrue(info.getString("mem"), info.getString("mem").matches("[1-9][0-9]*\\.[0-9]G"));
    }

    @Test
    public void deviceIdIsNoneUntilSaved() {
        Robolectric.setupActivity(MainActivity.class);
        // Before any save the id reads as the literal none, not as null or an empty string.
        assertEquals("none", MainActivity.obtainDeviceId());
        MainActivity.saveDeviceId("dev-42");
        assertEquals("dev-42", MainActivity.obtainDeviceId());
    }

    @Test
    public void scanPhotoBroadcastsTheFileToTheMediaScanner() {
        Robolectric.setupActivity(MainActivity.class);
        MainActivity.scanPhoto("/sdcard/DCIM/a.jpg");
        // The scan is sent as a broadcast, so it shows up among the application's broadcasts, with
        // the path turned into a file URI.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/a.jpg")), sent.getData());
    }

    @Test
    public void makeToastShowsAShortToastOnceTheMainLooperRuns() {
        Robolectric.setupActivity(MainActivity.class);
        MainActivity.makeToast("已保存");
        // makeToast posts to the main looper instead of showing at once, so no toast exists until
        // the looper is idled.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
