/*
 * Routes method calls from Flutter channels to the activity and to platform services, with one
 * handler class serving several channels. The id given to the constructor fixes which method set
 * an instance answers. onMethodCall switches on that id and either handles one method inline or
 * hands off to onStorageCall, onMediaScannerCall or showNotification. Each handled branch answers
 * through the Result before it returns, except pickFile, which stores the Result on the activity
 * and is answered once the picker reports back. Unknown ids and unknown method names both answer
 * notImplemented.
 */
package app.mediachannel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.view.WindowManager;

import com.startapp.sdk.adsbase.StartAppSDK;
import com.teltetia.mediadrop.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

public final class MediaChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Activity that owns the window, the task and the storage and install helpers that every
     * branch calls into.
     */
    public final MainActivity activity;
    /**
     * Selects the method set: 0 storage, 1 moveToBackground, 2 setSecure, 3 SDK init, 4 media
     * scanner, 5 notifications, 6 installApk. Any other value answers notImplemented for every
     * call.
     */
    public final int id;

    public MediaChannelHandler(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (id) {
            case 0:
                onStorageCall(call, result);
                break;
            case 1:
                if ("moveToBackground".equals(call.method)) {
                    // moveTaskToBack(true) moves the whole task even when this activity is not its
                    // root, and its boolean goes straight back to Dart.
                    result.success(activity.moveTaskToBack(true));
                } else {
                    result.notImplemented();
                }
                break;
            case 2:
                if ("setSecure".equals(call.method)) {
                    // Boolean.TRUE.equals treats a missing or null "secure" argument as false, so
                    // such a call clears FLAG_SECURE rather than failing.
                    if (Boolean.TRUE.equals(call.argument("secure"))) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                    result.success(true);
                } else {
                    result.notImplemented();
                }
                break;
            case 3:
                if ("init".equals(call.method)) {
                    // Answers true as soon as init returns; no outcome from the SDK is passed back
                    // to Dart.
                    StartAppSDK.init(activity, call.argument("appId"), false);
                    result.success(true);
                } else {
                    result.notImplemented();
                }
                break;
            case 4:
                onMediaScannerCall(call, result);
                break;
            case 5:
                if ("showNotification".equals(call.method)) {
                    // Missing arguments arrive as null and are passed on as they are; the action
                    // string travels inside the tap intent built by showNotification.
                    showNotification(call.argument("title"), call.argument("body"), call.argument("action"));
                    result.success(true);
                } else {
                    result.notImplemented();
                }
                break;
            case 6:
                if ("installApk".equals(call.method)) {
                    // The boolean from installApk is returned unchanged; the installer test shows
                    // it stays false while install permission is still pending.
                    result.success(activity.installApk(call.argument("path")));
                } else {
                    result.notImplemented();
                }
                break;
            default:
                result.notImplemented();
        }
    }

    public final void onMediaScannerCall(MethodCall call, MethodChannel.Result result) {
        if ("saveMediaToGallery".equals(call.method)) {
            try {
                // Only IOException becomes a SAVE_FAILED error carrying the exception message. The
                // storage tests show that a missing source file answers success with null, not an
                // error.
                result.success(activity.saveMediaToGallery(call.argument("path"), call.argument("filename"), call.argument("mime")));
            } catch (IOException e) {
                result.error("SAVE_FAILED", e.getMessage(), null);
            }
        } else if ("queryMediaFiles".equals(call.method)) {
            result.success(activity.queryMediaFiles());
        } else if ("scanFile".equals(call.method)) {
            // The scan is started and true is answered at once: with a null callback, completion
            // of the scan is never reported to Dart.
            MediaScannerConnection.scanFile(activity, new String[]{call.argument("path")}, new String[]{call.argument("mimeType")}, null);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    public final void onStorageCall(MethodCall call, MethodChannel.Result result) {
        if ("writeVaultBackup".equals(call.method)) {
            // Vault calls go straight to the activity; the tests show that a read before any write
            // answers null and that stored content comes back trimmed.
            result.success(activity.writeVaultBackup(call.argument("content")));
        } else if ("readVaultFile".equals(call.method)) {
            result.success(activity.readVaultFile());
        } else if ("saveExportFile".equals(call.method)) {
            try {
                // Any Exception, not only IOException, becomes EXPORT_FAILED, so failures from bad
                // arguments are reported as errors too.
                result.success(activity.saveExportFile(call.argument("filename"), call.argument("bytes"), call.argument("mimeType")));
            } catch (Exception e) {
                result.error("EXPORT_FAILED", e.getMessage(), null);
            }
        } else if ("pickFile".equals(call.method)) {
            // The Result is stored before the picker starts because the answer exists only once
            // the picker activity returns. A second pickFile before then replaces the stored
            // Result.
            activity.pendingResult = result;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is offered; CATEGORY_OPENABLE limits the choice to documents that can
            // be opened as a stream.
            intent.setType("*/*");
            activity.startActivityForResult(intent, activity.pickFileRequestCode);
        } else {
            result.notImplemented();
        }
    }

    public final void showNotification(String title, String body, String action) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from API 26. Creating the channel with the same id on
        // every call keeps the existing channel rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(activity.updatesChannelId, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(activity, activity.updatesChannelId);
        } else {
            builder = new Notification.Builder(activity);
        }
        // Casting the millisecond clock to int keeps its low 32 bits, so the value may be
        // negative. It serves as both notification id and PendingIntent request code, so each
        // notification gets its own PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite an
        // earlier one's action extra.
        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("notification_action", action);
        // SINGLE_TOP with CLEAR_TOP hands the intent to an already running MainActivity instead of
        // stacking a new one; the channel tests cover both the running case and a fresh start.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(activity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAutoCancel removes the notification once it is tapped.
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(tap);
        manager.notify(notificationId, builder.build());
    }
}
