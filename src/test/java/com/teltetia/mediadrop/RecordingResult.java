/*
 * Builds a named-argument map, hands it with a fresh recorder to DartExecutor.call on a
 * com.teltetia.oneapp channel, and keeps the answer: a value, an error code and message, or not
 * implemented.
 */
package com.teltetia.mediadrop;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** What a channel answered to one call, as the Dart side would see it. */
public final class RecordingResult implements MethodChannel.Result {
    /**
     * Stays false if the handler has not answered by the time call returns.
     */
    public boolean answered;
    public boolean notImplemented;
    public Object value;
    public String errorCode;
    public String errorMessage;

    /** Calls a method on com.teltetia.oneapp/{channel} with arguments given as key, value, key, value... */
    public static RecordingResult call(DartExecutor dart, String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Keys and values alternate: an odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        RecordingResult result = new RecordingResult();
        dart.call("com.teltetia.oneapp/" + channel, method, arguments, result);
        return result;
    }

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answered = true;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void notImplemented() {
        answered = true;
        notImplemented = true;
    }
}
