/*
 * Checks that starting MainActivity registers a handler on every channel, registers the banner
 * view factory and turns on cookie acceptance.
 */
package com.teltetia.mediadrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mediachannel.BannerViewFactory;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersEveryChannelAndTheBannerFactory() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        Map<String, Object> noPath = new HashMap<>();
        noPath.put("path", "/none");
        // One known method per channel, with arguments that may be incomplete. A channel counts as
        // served if it answers anything but notImplemented, errors included.
        Object[][] calls = {
                {"media_scanner", "scanFile", noPath}, {"notifications", "showNotification", new HashMap<>()},
                {"cookies", "getCookies", new HashMap<>()}, {"installer", "installApk", noPath},
                {"storage", "readVaultFile", null}, {"background_audio", "moveToBackground", null},
                {"window", "setSecure", new HashMap<>()}, {"startio", "init", new HashMap<>()}};
        List<String> unserved = new ArrayList<>();
        for (Object[] call : calls) {
            RecordingResult result = new RecordingResult();
            engine.getDartExecutor().call("com.teltetia.oneapp/" + call[0], (String) call[1], call[2], result);
            // The looper is never idled here, so a channel that answers only later is also listed
            // as unserved.
            if (!result.answered || result.notImplemented) {
                unserved.add((String) call[0]);
            }
        }
        assertEquals(new ArrayList<String>(), unserved);
        assertTrue(engine.getPlatformViewsController().getRegistry().getFactory("com.teltetia.oneapp/startio_banner") instanceof BannerViewFactory);
        // Cookie acceptance is expected to be switched on during startup.
        assertTrue(CookieManager.getInstance().acceptCookie());
    }
}
