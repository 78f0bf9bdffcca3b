/*
 * Command-line harness that plays the Dart side against a real MainActivity under Robolectric. It
 * reads a JSON list of calls from the calls system property, replays each one on its channel or
 * platform view factory, and prints each answer. At the end it prints every call the native side
 * sent toward Dart. Run with no property, it replays nothing and prints only that outgoing
 * traffic.
 */
package com.teltetia.mediadrop;

import android.provider.MediaStore;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mediaprovider.MediaProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: MainActivity under Robolectric, with this class playing the Dart side.
 * mvn test -Dtest=DartSide -Dcalls='[["storage", "saveExportFile", {"filename": "a.txt", "bytes": "hi", "mimeType": "text/plain"}]]'
 * Each call is [channel (the part after com.teltetia.oneapp/), method, {arguments}];
 * ["startio_banner", "create", {"viewId": 1}] makes that platform view as Flutter would.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /**
     * Channel names in the calls list leave out this prefix; it is added before lookup.
     */
    public static final String PREFIX = "com.teltetia.oneapp/";

    @Test
    public void run() throws Exception {
        // Registers the media provider under the MediaStore authority so gallery saves and queries
        // resolve inside the test.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // When the property is absent it defaults to an empty array, and the loop is skipped.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            Map<String, Object> arguments = new HashMap<>();
            // A missing or non-object third element leaves the argument map empty. JSON null
            // becomes Java null, so handlers see a missing value rather than JSONObject.NULL.
            JSONObject given = call.optJSONObject(2);
            if (given != null) {
                Iterator<String> keys = given.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    arguments.put(key, given.isNull(key) ? null : given.get(key));
                }
            }
            RecordingResult result = new RecordingResult();
            // A channel suffix that names a registered platform view factory is treated as a view
            // creation instead of a method call, and the method name is then ignored.
            PlatformViewFactory factory = activity.getFlutterEngine().getPlatformViewsController().getRegistry().getFactory(PREFIX + call.getString(0));
            if (factory != null) {
                // viewId must be a JSON integer: the Integer cast or its unboxing fails otherwise,
                // including when viewId is absent. The answer is the class name of the created
                // view.
                result.success(factory.create(activity, (Integer) arguments.get("viewId"), null).getView().getClass().getName());
            } else {
                dart.call(PREFIX + call.getString(0), call.getString(1), arguments, result);
            }
            // Idling runs posted work so that answers given asynchronously are in place before the
            // result is read.
            ShadowLooper.idleMainLooper();
            String answer;
            if (!result.answered) {
                // A call that is still pending prints as no answer yet. For example, ["storage",
                // "pickFile"] stays pending because its Result waits for a picker result that
                // never comes here.
                answer = "no answer yet";
            } else if (result.notImplemented) {
                answer = "not implemented";
            } else if (result.errorCode != null) {
                answer = "error " + result.errorCode + ": " + result.errorMessage;
            } else {
                answer = "success " + result.value;
            }
            System.out.println(call.getString(0) + " " + call.getString(1) + " -> " + answer);
        }
        // Outgoing calls are printed per channel after all replays, so they are not matched to the
        // call that caused them.
        for (String channel : new String[]{"media_scanner", "storage", "installer", "notifications", "background_audio", "window", "startio", "cookies"}) {
            for (MethodCall sent : dart.sentToDart(PREFIX + channel)) {
                System.out.println("sent to Dart on " + channel + ": " + sent.method + " " + sent.arguments);
            }
        }
    }
}
