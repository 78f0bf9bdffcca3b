/*
 * Supplies banner ad views to Flutter as platform views. Each banner reports its load outcome back
 * over a method channel, tagged with its view id so Dart can tell banners apart.
 */
package mediachannel;

import android.content.Context;
import android.view.View;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public final class BannerViewFactory extends PlatformViewFactory {
    public final MethodChannel channel;

    public BannerViewFactory(MethodChannel channel) {
        // StandardMessageCodec decodes creation arguments, although create ignores them.
        super(StandardMessageCodec.INSTANCE);
        this.channel = channel;
    }

    @Override
    public final PlatformView create(Context context, final int viewId, Object args) {
        // The listener sends onBannerLoaded or onBannerFailed with the view id as the only
        // argument.
        final Banner banner = new Banner(context, new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                channel.invokeMethod("onBannerLoaded", viewId);
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                channel.invokeMethod("onBannerFailed", viewId);
            }
        });
        // Loading starts when the view is created, before Flutter attaches it.
        banner.loadAd();
        return new PlatformView() {
            @Override
            public View getView() {
                return banner;
            }

            // dispose does nothing, so no teardown of the banner happens here.
            @Override
            public void dispose() {
            }
        };
    }
}
