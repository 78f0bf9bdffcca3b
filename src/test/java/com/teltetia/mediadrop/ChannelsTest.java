/*
 * Drives MainActivity's channel handlers under Robolectric as Dart would, through the engine's
 * DartExecutor. Each test checks both the answers and the visible side effects: started
 * activities, posted notifications, window flags, cookies and calls sent back toward Dart.
 * RecordingResult.call sends one method call with alternating key and value arguments and returns
 * what was answered. sentToDart lists what native code sent toward Dart on a channel. Every test
 * starts from a fresh activity built in setUp.
 */
package com.teltetia.mediadrop;

import static com.teltetia.mediadrop.RecordingResult.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.startapp.sdk.ads.banner.Banner;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so its channels are
        // registered before any test calls them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Requires exactly one outgoing call, so a duplicate delivery fails the check just as a
     * missing one does.
     */
    private static void assertSent(List<MethodCall> sent, String method, Object arguments) {
        assertEquals(1, sent.size());
        assertEquals(method, sent.get(0).method);
        assertEquals(arguments, sent.get(0).arguments);
    }

    @Test
    public void installApkAsksForPermissionThenInstallsOnResume() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        File small = new File(activity.getCacheDir(), "small.apk");
        Files.write(small.toPath(), new byte[10]);
        // The 10-byte file and the nonexistent path are both refused with false, and neither
        // starts any activity.
        assertEquals(false, call(dart, "installer", "installApk", "path", small.getPath()).value);
        assertEquals(false, call(dart, "installer", "installApk", "path", "/missing.apk").value);
        assertNull(shadow.getNextStartedActivity());

        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[4096]);
        // A 4096-byte file is still refused while the app cannot request package installs; instead
        // the unknown-sources settings screen for the app's own package is opened.
        assertEquals(false, call(dart, "installer", "installApk", "path", apk.getPath()).value);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.teltetia.mediadrop", settings.getDataString());

        // Granting the permission and cycling pause and resume makes the activity carry on with
        // the pending install by itself. It opens the APK through a FileProvider content URI with
        // the package-archive MIME type.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.teltetia.mediadrop.fileprovider/cache/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Once the permission is held, a call installs directly and answers true.
        assertEquals(true, call(dart, "installer", "installApk", "path", apk.getPath()).value);
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void notificationTapReachesDartWhileRunningAndAtStart() {
        assertEquals(true, call(dart, "notifications", "showNotification", "title", "Update ready", "body", "v2", "action", "open_update").value);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("oneapp_updates", posted.get(0).getChannelId());
        assertEquals("Update ready", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The intent saved in the notification's PendingIntent is what a tap would deliver.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();

        // The main looper is idled so any posted work has run before the single
        // onNotificationAction call is checked.
        controller.newIntent(tap);
        ShadowLooper.idleMainLooper();
        assertSent(dart.sentToDart(activity.notificationsChannelName), "onNotificationAction", "open_update");

        // A fresh activity launched with the tap intent must deliver the same action exactly once,
        // which covers a tap that starts the app.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertSent(started.getFlutterEngine().getDartExecutor().sentToDart(started.notificationsChannelName), "onNotificationAction", "open_update");
    }

    @Test
    public void cookiesAreReadAndCleared() {
        // Reading must return exactly the stored pair; after clearing, getCookies answers null.
        CookieManager.getInstance().setCookie("https://example.com", "session=abc");
        assertEquals("session=abc", call(dart, "cookies", "getCookies", "url", "https://example.com").value);
        assertEquals(true, call(dart, "cookies", "clearCookies").value);
        assertNull(call(dart, "cookies", "getCookies", "url", "https://example.com").value);
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() {
        // Setting secure to true must set the flag bit, and false must clear it again.
        call(dart, "window", "setSecure", "secure", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call(dart, "window", "setSecure", "secure", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void moveToBackgroundMovesTheTaskBack() {
        // The call answers true and the shadow records that the task was moved back.
        assertEquals(true, call(dart, "background_audio", "moveToBackground").value);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void bannerReportsItsFailureToDart() {
        // Under this test the banner load is expected to fail. After the looper idles, Dart must
        // receive exactly one onBannerFailed on the SDK channel with view id 7.
        assertEquals(true, call(dart, "startio", "init", "appId", "123").value);
        PlatformView view = activity.getFlutterEngine().getPlatformViewsController().getRegistry()
                .getFactory("com.teltetia.oneapp/startio_banner").create(activity, 7, null);
        assertTrue(view.getView() instanceof Banner);
        ShadowLooper.idleMainLooper();
        assertSent(dart.sentToDart("com.teltetia.oneapp/startio"), "onBannerFailed", 7);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Every channel must answer an unknown method with notImplemented; the channel name is the
        // assertion message, so a failure names the channel.
        for (String channel : new String[]{"installer", "notifications", "cookies", "window", "background_audio", "startio", "storage", "media_scanner"}) {
            assertTrue(channel, call(dart, channel, "unknown").notImplemented);
        }
    }
}
