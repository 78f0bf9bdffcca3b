/*
 * Exercises the storage and media_scanner channels end to end under Robolectric: gallery saves
 * into per-type public folders, remuxing, media queries, vault backup, export files, file picking
 * and scan requests. setUp registers a MediaStore provider before building the activity, so
 * content resolver calls made during saves and picks resolve. Results are checked on disk through
 * Environment's public directories.
 */
package com.teltetia.mediadrop;

import static com.teltetia.mediadrop.RecordingResult.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mediaprovider.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaStorageTest {
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Source files live in the app's private files directory and are handed to the channel by
     * path.
     */
    private File source(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private RecordingResult save(File file, String filename, String mime) {
        return call(dart, "media_scanner", "saveMediaToGallery", "path", file.getPath(), "filename", filename, "mime", mime);
    }

    @Test
    public void savesEachKindIntoItsFolder() throws Exception {
        // Each row holds a file name, a MIME type and the public folder where the test expects the
        // file to land. Images, video, audio and other types each map to their own folder.
        String[][] cases = {{"a.jpg", "image/jpeg", "Pictures/OneApp/OneApp Pics"}, {"b.mp4", "video/mp4", "Download/OneApp/OneApp Vids"},
                {"c.mp3", "audio/mpeg", "Music/OneApp"}, {"d.pdf", "application/pdf", "Download/OneApp"}};
        for (String[] kind : cases) {
            byte[] bytes = ("bytes of " + kind[0]).getBytes(StandardCharsets.UTF_8);
            RecordingResult result = save(source(kind[0], bytes), kind[0], kind[1]);
            File expected = new File(Environment.getExternalStoragePublicDirectory(kind[2]), kind[0]);
            // The answer is the absolute path of the saved copy, and its bytes must match the
            // source exactly.
            assertEquals(expected.getAbsolutePath(), result.value);
            assertArrayEquals(bytes, Files.readAllBytes(expected.toPath()));
        }
        // A source path that doesn't exist answers success with null, not an error.
        assertNull(save(new File(activity.getFilesDir(), "none.jpg"), "none.jpg", "image/jpeg").value);
    }

    @Test
    public void mpegTsVideoIsRemuxedBeforeSaving() throws Exception {
        // Two marker bytes are set in an otherwise zeroed 400-byte buffer. The test expects
        // saveMediaToGallery to treat this file as needing a remux instead of a plain copy.
        byte[] ts = new byte[400];
        ts[0] = 0x47;
        ts[188] = 0x47;
        File file = source("clip.mp4", ts);
        byte[] sample = "one video sample".getBytes(StandardCharsets.UTF_8);
        // The shadow extractor serves one video track holding one sample for this path, and that
        // sample is what the remux should write out.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), MediaFormat.createVideoFormat("video/avc", 320, 240), sample);

        RecordingResult result = save(file, "clip.mp4", "video/mp4");

        // The saved file must contain only the extractor's sample, and the cache directory must be
        // empty afterwards.
        assertArrayEquals(sample, Files.readAllBytes(new File((String) result.value).toPath()));
        assertEquals(Collections.emptyList(), Arrays.asList(activity.getCacheDir().list()));
    }

    @Test
    public void queryListsSavedMediaOnceEachLeavingOutOtherTypesAndEmptyFiles() throws Exception {
        // An image, an audio file, a text file and a zero-byte video are saved. Only the first two
        // may be listed, each once, so the query must skip other types and empty files. Names are
        // sorted because the query's order is not asserted.
        save(source("a.jpg", new byte[]{1, 2}), "a.jpg", "image/jpeg");
        save(source("b.mp3", new byte[]{3}), "b.mp3", "audio/mpeg");
        save(source("c.txt", new byte[]{4}), "c.txt", "text/plain");
        save(source("d.mp4", new byte[0]), "d.mp4", "video/mp4");

        List<String> names = new ArrayList<>();
        for (Object file : (List<?>) call(dart, "media_scanner", "queryMediaFiles").value) {
            names.add((String) ((Map<?, ?>) file).get("fileName"));
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("a.jpg", "b.mp3"), names);
    }

    @Test
    public void vaultBackupRoundTrip() {
        // A read before any write answers null, and written content comes back with leading and
        // trailing whitespace removed.
        assertNull(call(dart, "storage", "readVaultFile").value);
        assertEquals(true, call(dart, "storage", "writeVaultBackup", "content", " sealed vault \n").value);
        assertEquals("sealed vault", call(dart, "storage", "readVaultFile").value);
    }

    @Test
    public void exportIsWrittenUnderDownloadOneApp() throws Exception {
        // Unlike a gallery save, an export answers with the path relative to external storage, not
        // an absolute path.
        RecordingResult result = call(dart, "storage", "saveExportFile", "filename", "notes.json", "bytes", "{\"a\":1}", "mimeType", "application/json");
        assertEquals("Download/OneApp/notes.json", result.value);
        File written = new File(Environment.getExternalStoragePublicDirectory("Download/OneApp"), "notes.json");
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unwritableTargetsAnswerErrors() throws Exception {
        // An empty file name makes both save paths answer their error codes.
        assertEquals("SAVE_FAILED", save(source("x.jpg", new byte[]{1}), "", "image/jpeg").errorCode);
        assertEquals("EXPORT_FAILED", call(dart, "storage", "saveExportFile", "filename", "", "bytes", "x", "mimeType", "text/plain").errorCode);
    }

    @Test
    public void pickFileAnswersNameAndContentOrNullWhenCancelled() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "vault.txt");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download");
        Uri picked = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(picked)) {
            out.write("vault data".getBytes(StandardCharsets.UTF_8));
        }
        ShadowActivity shadow = shadowOf(activity);

        // pickFile gives no answer at first; the test finds the started picker and feeds it a
        // result.
        RecordingResult result = call(dart, "storage", "pickFile");
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The answer is a map of display name and text content. It is compared through its string
        // form, so the key order matters.
        assertEquals("{name=vault.txt, content=vault data}", String.valueOf(result.value));

        RecordingResult cancelled = call(dart, "storage", "pickFile");
        // A cancelled pick with no data still answers, and the value is null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    @Test
    public void scanFileHandsThePathToTheScanner() {
        // scanFile answers true, and the path must reach the scanner shadow.
        assertEquals(true, call(dart, "media_scanner", "scanFile", "path", "/sdcard/Download/x.mp4", "mimeType", "video/mp4").value);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Download/x.mp4"));
    }
}
