/*
 * Closes a resource without letting a failure during close hide an exception that is already in
 * flight.
 */
package closing;

import java.io.Closeable;
import java.io.IOException;

public final class CloseHelpers {
    private CloseHelpers() {}

    /**
     * With no cause, a close error propagates. With a cause, any Throwable from close is attached
     * to it as suppressed, and the caller still has to rethrow cause. A null closeable does
     * nothing.
     */
    public static void close(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
