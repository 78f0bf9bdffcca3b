/*
 * Gives the MediaStore content URI of the shared Downloads collection.
 */
package mediastore;

import android.net.Uri;
import android.provider.MediaStore;

public final class DownloadsUri {
    private DownloadsUri() {}

    /**
     * MediaStore.Downloads exists only from API 29, so callers must check the SDK level first.
     */
    public static Uri get() {
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }
}
