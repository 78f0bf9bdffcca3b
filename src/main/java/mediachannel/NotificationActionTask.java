/*
 * Runnable that forwards a tapped notification's action string to Dart.
 */
package mediachannel;

import com.teltetia.mediadrop.MainActivity;

public final class NotificationActionTask implements Runnable {
    public final MainActivity activity;
    public final String action;
    /**
     * Ids 0 and 1 behave the same; any other id makes run do nothing.
     */
    public final int id;

    public NotificationActionTask(MainActivity activity, String action, int id) {
        this.activity = activity;
        this.action = action;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
            case 1:
                // When the activity has no notification channel yet, the action is dropped, not
                // queued.
                if (activity.notificationChannel != null) {
                    activity.notificationChannel.invokeMethod("onNotificationAction", action);
                }
                break;
            default:
                break;
        }
    }
}
