/*
 * Helpers for copying files and writing text with java.nio.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileHelpers {
    private FileHelpers() {}

    /**
     * Creates missing parent directories first and ignores whether that worked; if they still
     * don't exist, Files.copy throws. An existing target is overwritten, and the target is
     * returned.
     */
    public static File copyTo(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Creates or truncates the file but does not create parent directories.
     */
    public static void writeText(File file, String text, Charset charset) throws IOException {
        Files.write(file.toPath(), text.getBytes(charset));
    }
}
