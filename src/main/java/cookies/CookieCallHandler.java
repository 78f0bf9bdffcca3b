/*
 * Answers cookie requests from Flutter by reading or wiping the process-wide WebView cookie store.
 * Ids 3 and 4 serve the same two methods, and any other id answers notImplemented.
 */
package cookies;

import android.webkit.CookieManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class CookieCallHandler implements MethodChannel.MethodCallHandler {
    public final int id;

    public CookieCallHandler(int id) {
        this.id = id;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (id) {
            case 3:
            case 4:
                if ("getCookies".equals(call.method)) {
                    // getCookie returns null when the URL has no cookies, which the cookie test
                    // relies on after clearing.
                    result.success(CookieManager.getInstance().getCookie((String) call.argument("url")));
                } else if ("clearCookies".equals(call.method)) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Removal is not awaited because the callback is null; flush then writes the
                    // store to persistent storage before true is answered.
                    cookieManager.removeAllCookies(null);
                    cookieManager.flush();
                    result.success(true);
                } else {
                    result.notImplemented();
                }
                break;
            default:
                result.notImplemented();
        }
    }
}
