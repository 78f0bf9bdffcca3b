/*
 * Hosts the Flutter UI and connects named method channels from Dart to native handlers, and
 * registers a banner platform view. It also provides helpers for shared storage and installs:
 * saving media into public storage (MPEG-TS video is remuxed to MP4 first), listing saved media
 * from MediaStore, writing and reading a vault backup in several public folders, exporting text to
 * Downloads, and opening the system installer for an APK. A notification action from the launch or
 * a new intent is kept in pendingAction and handed to NotificationActionTask. The file picker
 * reply completes pendingResult in onActivityResult. An APK path deferred for install permission
 * is retried from onResume once the permission is granted.
 */
package com.teltetia.mediadrop;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import closing.CloseHelpers;

import collections.ArrayHelpers;
import collections.MapHelpers;

import cookies.CookieCallHandler;

import files.FileHelpers;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mediachannel.BannerViewFactory;
import app.mediachannel.MediaChannelHandler;
import mediachannel.NotificationActionTask;

import mediastore.DownloadsUri;

import readers.ReaderHelpers;

import sets.SetHelpers;

import streams.StreamUtils;

import text.CharsetDefaults;
import text.StringHelpers;

import tuples.KeyValue;

public final class MainActivity extends FlutterActivity {
    public static final int ZERO = 0;
    /**
     * These channel names must match the strings the Dart side uses; a call on a name with no
     * registered handler gets no native answer.
     */
    public final String mediaScannerChannelName = "com.teltetia.oneapp/media_scanner";
    public final String notificationsChannelName = "com.teltetia.oneapp/notifications";
    public final String installerChannelName = "com.teltetia.oneapp/installer";
    public final String storageChannelName = "com.teltetia.oneapp/storage";
    public final String backgroundAudioChannelName = "com.teltetia.oneapp/background_audio";
    public final String updatesChannelId = "oneapp_updates";
    /**
     * Kept in a field rather than a local, unlike most channels here, so it stays reachable from
     * this activity after configureFlutterEngine returns.
     */
    public MethodChannel notificationChannel;
    /**
     * Set from the "notification_action" extra by onCreate and onNewIntent, with the latest value
     * winning. configureFlutterEngine reads it; nothing here clears it.
     */
    public String pendingAction;
    /**
     * onActivityResult only handles results that carry this request code; all other codes pass
     * through to super only.
     */
    public final int pickFileRequestCode = 4401;
    /**
     * One-shot reply for the file picker. onActivityResult takes it and nulls the field before
     * answering, so a reply is sent at most once and a stray later result is ignored.
     */
    public MethodChannel.Result pendingResult;
    /**
     * Set by installApk when install permission is missing. onResume consumes it once the
     * permission has been granted.
     */
    public String pendingInstallPath;

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Calling super first keeps FlutterActivity's own engine setup in place before the
        // channels below are added.
        super.configureFlutterEngine(flutterEngine);

        MethodChannel mediaScannerChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                mediaScannerChannelName
        );
        // Every channel in this method gets a MediaChannelHandler built from this activity and a
        // different integer, so each channel name is served by its own handler instance.
        mediaScannerChannel.setMethodCallHandler(new MediaChannelHandler(this, 4));

        notificationChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                notificationsChannelName
        );
        notificationChannel.setMethodCallHandler(new MediaChannelHandler(this, 5));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.teltetia.oneapp/cookies")
                .setMethodCallHandler(new CookieCallHandler(4));

        // If app opened via notification tap, send the action to Dart after UI is ready
        final String actionToSend = pendingAction;
        // Only when a notification action was captured before this point is it re-sent. The 800 ms
        // delay on the main looper gives the Dart side time to set up its listener first.
        if (actionToSend != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new NotificationActionTask(this, actionToSend, 1), 800);
        }

        MethodChannel installerChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                installerChannelName
        );
        installerChannel.setMethodCallHandler(new MediaChannelHandler(this, 6));

        MethodChannel storageChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                storageChannelName
        );
        storageChannel.setMethodCallHandler(new MediaChannelHandler(this, 0));

        MethodChannel backgroundAudioChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                backgroundAudioChannelName
        );
        backgroundAudioChannel.setMethodCallHandler(new MediaChannelHandler(this, 1));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.teltetia.oneapp/window")
                .setMethodCallHandler(new MediaChannelHandler(this, 2));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.teltetia.oneapp/cookies")
                .setMethodCallHandler(new CookieCallHandler(3));

        // StartIO banner ad — Platform View
        MethodChannel startioChannel = new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.teltetia.oneapp/startio"
        );
        startioChannel.setMethodCallHandler(new MediaChannelHandler(this, 3));
        // The view type string registered here is the one Dart must use to create the banner. The
        // factory receives startioChannel so the banner views can talk over that same channel.
        flutterEngine.getPlatformViewsController().getRegistry()
            .registerViewFactory(
                "com.teltetia.oneapp/startio_banner",
                new BannerViewFactory(startioChannel)
            );

    }

    /**
     * Copies every audio and video track of input into a new MP4 container, without re-encoding.
     * Returns true only when at least one such track was added and the muxer stopped cleanly. Any
     * exception deletes the partial output and returns false. Both the extractor and the muxer are
     * always released in the finally block, even when construction or setup failed.
     */
    public static boolean remux(File input, File output) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(input.getAbsolutePath());
            int trackCount = extractor.getTrackCount();
            // A file with no tracks returns false before any muxer or output is created.
            if (trackCount <= 0) return false;

            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            HashMap<Integer, Integer> trackMap = new HashMap<>();
            // trackMap maps an extractor track index to a muxer track index, and only audio and
            // video tracks are selected and added. Example: tracks 0 video, 1 audio, 2 subtitles
            // give the map {0→0, 1→1}, and track 2 is never read.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) mime = "";
                if (StringHelpers.startsWith(mime, "video/") || StringHelpers.startsWith(mime, "audio/")) {
                    extractor.selectTrack(i);
                    int muxerTrack = muxer.addTrack(format);
                    trackMap.put(i, muxerTrack);
                }
            }

            // Without a single usable track the muxer is never started, so the method returns
            // false here.
            if (trackMap.isEmpty()) return false;

            // MediaMuxer requires all addTrack calls before start, which is why the track loop has
            // to finish first.
            muxer.start();

            // One 1 MiB buffer is reused for every sample. A sample larger than this makes
            // readSampleData fail, and that exception lands in the catch and returns false.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while (true) {
                int track = extractor.getSampleTrackIndex();
                // getSampleTrackIndex is negative once every selected track is exhausted, which
                // ends the copy.
                if (track < 0) break;

                Integer outTrack = trackMap.get(track);
                // This is a guard for samples from an unmapped track: the code skips them without
                // writing anything.
                if (outTrack == null) {
                    extractor.advance();
                    continue;
                }

                // The offset is reset on every pass because the same buffer and BufferInfo are
                // reused for each sample.
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) break;

                info.presentationTimeUs = extractor.getSampleTime();
                // Copying the sample flags keeps key frames marked as sync samples in the MP4
                // output.
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(outTrack, buffer, info);
                extractor.advance();
            }

            // stop finalizes the MP4 file. An exception thrown here also goes to the catch, which
            // deletes the output.
            muxer.stop();
            return true;
        } catch (Exception e) {
            output.delete();
            return false;
        } finally {
            try { extractor.release(); } catch (Exception ignored) {}
            try { if (muxer != null) muxer.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Copies a local file into shared storage and returns the path it reports for the saved copy.
     * Returns null when the source is missing, or when on Android 10+ no MediaStore row could be
     * created. The file kind is decided in a fixed order, image first, then video, then audio,
     * from either the MIME prefix or the file extension, so exactly one or none of the flags is
     * true. Example: "song.m4a" with an empty MIME type is neither image nor video, so isAudio is
     * true.
     */
    public final String saveMediaToGallery(String path, String filename, String mime) throws IOException {
        File sourceFile = new File(path);
        if (!sourceFile.exists()) {
            return null;
        }
        boolean isImage = StringHelpers.startsWith(mime, "image") ||StringHelpers.endsWith(filename, ".jpg", false) ||StringHelpers.endsWith(filename, ".jpeg", false) ||StringHelpers.endsWith(filename, ".png", false) ||StringHelpers.endsWith(filename, ".webp", false) ||StringHelpers.endsWith(filename, ".gif", false);
        boolean isVideo = !isImage && (StringHelpers.startsWith(mime, "video") ||StringHelpers.endsWith(filename, ".mp4", false) ||StringHelpers.endsWith(filename, ".mkv", false) ||StringHelpers.endsWith(filename, ".webm", false));
        boolean isAudio = !isImage && !isVideo && (StringHelpers.startsWith(mime, "audio") ||StringHelpers.endsWith(filename, ".mp3", false) ||StringHelpers.endsWith(filename, ".m4a", false));
        // This flag stays false unless the header check below succeeds, so any read error simply
        // saves the file unchanged.
        boolean hasTsContent = false;
        // MPEG-TS check: sync byte 0x47 at the start of the first two 188-byte packets
        if (isVideo && sourceFile.exists() && sourceFile.length() >= 376) {
            try {
                FileInputStream fis = new FileInputStream(sourceFile);
                boolean syncBytesFound = false;
                try {
                    byte[] header = new byte[376];
                    int read = fis.read(header);
                    // A short read of fewer than 376 bytes means the file is not treated as a
                    // transport stream.
                    if (read >= 376) {
                        // Index 188 is the first byte of the second packet, so both packet starts
                        // must carry the sync value.
                        syncBytesFound = header[0] == 71 && header[188] == 71;
                    }
                } finally {
                    CloseHelpers.close(fis, null);
                }
                hasTsContent = syncBytesFound;
            } catch (Exception ignored) {}
        }

        File remuxedFile = null;
        if (isVideo && hasTsContent) {
            try {
                // A millisecond timestamp in the cache-file name keeps two saves of the same
                // filename from colliding.
                remuxedFile = new File(getCacheDir(), "remux_" + System.currentTimeMillis() + "_" + filename);
                if (MainActivity.remux(sourceFile, remuxedFile) && remuxedFile.exists() && remuxedFile.length() > 0) {
                    // The remuxed bytes are also copied back over the original path, and a failure
                    // there is ignored. From here on sourceFile points at the remuxed temp file
                    // either way.
                    try { FileHelpers.copyTo(remuxedFile, sourceFile); } catch (Exception ignored) {}
                    sourceFile = remuxedFile;
                } else {
                    // When the remux fails or produces an empty file, the original transport
                    // stream is saved as it is and no temp file is deleted later.
                    remuxedFile = null;
                }
            } catch (Exception e) {
                remuxedFile = null;
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collection;
                if (isImage) {
                    // Images go to the Images collection and audio to the Audio collection. Video
                    // and anything else go to the Downloads collection returned by DownloadsUri.
                    collection = MediaStore.Images.Media.getContentUri("external_primary");
                } else if (isAudio) {
                    collection = MediaStore.Audio.Media.getContentUri("external_primary");
                } else {
                    collection = DownloadsUri.get();
                }
                String relPath;
                if (isImage) {
                    // Each relative path starts with a top-level folder that matches its
                    // collection, for example a Download path for the Downloads collection.
                    relPath = "Pictures/OneApp/OneApp Pics";
                } else if (isVideo) {
                    relPath = "Download/OneApp/OneApp Vids";
                } else if (isAudio) {
                    relPath = "Music/OneApp";
                } else {
                    relPath = "Download/OneApp";
                }
                Uri uri;
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
                    // IS_PENDING set to 1 hides the new row from other apps until its bytes are
                    // written and the flag is cleared below.
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    ContentResolver resolver = getContentResolver();
                    uri = resolver.insert(collection, cv);
                } catch (Exception e) {
                    uri = null;
                }
                // If the Downloads insert failed for a video, the insert is retried in the Video
                // collection under Movies. relPath is overwritten here, so the later isMovies
                // check picks the Movies directory for the returned path.
                if (uri == null && isVideo) {
                    try {
                        Uri movieCollection = MediaStore.Video.Media.getContentUri("external_primary");
                        relPath = "Movies/OneApp/OneApp Vids";
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
                        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        ContentResolver resolver = getContentResolver();
                        uri = resolver.insert(movieCollection, cv);
                    } catch (Exception e) {
                        uri = null;
                    }
                }

                // When both inserts gave null, the method skips this block and ends at the final
                // return null, and the outer finally still removes the temp file.
                if (uri != null) {
                    try {
                        try {
                            OutputStream os = getContentResolver().openOutputStream(uri);
                            if (os != null) {
                                try {
                                    FileInputStream fis = new FileInputStream(sourceFile);
                                    try {
                                        StreamUtils.copy(fis, os, 8192);
                                    } finally {
                                        CloseHelpers.close(fis, null);
                                    }
                                } finally {
                                    CloseHelpers.close(os, null);
                                }
                            }
                        } catch (Exception e) {
                            // If the copy fails, the half-written pending row is deleted so no
                            // empty entry is left in MediaStore, and the exception is then passed
                            // on to the caller.
                            try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
                            throw e;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        ContentResolver resolver = getContentResolver();
                        // Clearing IS_PENDING publishes the item so galleries and other apps can
                        // see it.
                        resolver.update(uri, cv, null, null);
                        boolean isMovies = StringHelpers.startsWith(relPath, "Movies");
                        String mediaDir;
                        if (isImage) {
                            mediaDir = Environment.DIRECTORY_PICTURES;
                        } else if (isVideo && !isMovies) {
                            mediaDir = Environment.DIRECTORY_DOWNLOADS;
                        } else if (isVideo && isMovies) {
                            mediaDir = Environment.DIRECTORY_MOVIES;
                        } else if (isAudio) {
                            mediaDir = Environment.DIRECTORY_MUSIC;
                        } else {
                            mediaDir = Environment.DIRECTORY_DOWNLOADS;
                        }
                        String subFolder;
                        if (isImage) {
                            subFolder = "OneApp/OneApp Pics";
                        } else if (isVideo) {
                            subFolder = "OneApp/OneApp Vids";
                        } else {
                            subFolder = "OneApp";
                        }
                        // The returned path is built from the public directory, the subfolder and
                        // the filename so that it mirrors relPath. Example: a video saved through
                        // Downloads gives <external>/Download/<folder>/<vids folder>/clip.mp4. It
                        // is rebuilt here and not read back from MediaStore.
                        File mediaFile = new File(Environment.getExternalStoragePublicDirectory(mediaDir), subFolder + '/' + filename);
                        // Both the file path and the content URI string are handed to the scanner
                        // with the one MIME type, and no completion callback is used.
                        MediaScannerConnection.scanFile(getContext(), new String[]{mediaFile.getAbsolutePath(), uri.toString()}, new String[]{mime}, null);
                        return mediaFile.getAbsolutePath();
                    } finally {
                        // The temp file is removed on success. The outer finally tries again, and
                        // deleting a file that is already gone just returns false.
                        if (remuxedFile != null) remuxedFile.delete();
                    }
                }
            } else {
                // Before Android 10 the file is written directly into the public directory, which
                // needs the legacy storage write permission.
                String mediaDir;
                if (isImage) {
                    mediaDir = Environment.DIRECTORY_PICTURES;
                } else if (isVideo) {
                    mediaDir = Environment.DIRECTORY_DOWNLOADS;
                } else if (isAudio) {
                    mediaDir = Environment.DIRECTORY_MUSIC;
                } else {
                    mediaDir = Environment.DIRECTORY_DOWNLOADS;
                }
                String subFolder;
                if (isImage) {
                    subFolder = "OneApp/OneApp Pics";
                } else if (isVideo) {
                    subFolder = "OneApp/OneApp Vids";
                } else {
                    subFolder = "OneApp";
                }
                File targetDir = new File(Environment.getExternalStoragePublicDirectory(mediaDir), subFolder);
                if (!targetDir.exists()) {
                    // The result of mkdirs is not checked, so a directory that cannot be created
                    // only shows up when the copy below fails.
                    targetDir.mkdirs();
                }
                File targetFile = new File(targetDir, filename);
                FileHelpers.copyTo(sourceFile, targetFile);
                // Scanning the new file makes it appear in MediaStore, because nothing here
                // inserts a row on this path.
                MediaScannerConnection.scanFile(getContext(), new String[]{targetFile.getAbsolutePath()}, new String[]{mime}, null);
                return targetFile.getAbsolutePath();
            }
        } finally {
            // This runs on every exit from the save step, including thrown exceptions, so the
            // cache temp file never outlives the call.
            if (remuxedFile != null) remuxedFile.delete();
        }
        // Reached only on Android 10+ when neither MediaStore insert produced a URI.
        return null;
    }

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        // After super.onCreate, the ad SDK splash is turned off inside a try so that a failing or
        // absent SDK cannot stop startup.
        super.onCreate(savedInstanceState);
        // Disable the StartApp splash ad
        try {
            com.startapp.sdk.adsbase.StartAppAd.disableSplash();
        } catch (Exception ignored) {}
        try {
            // Cookies, including file-scheme cookies, are enabled on the shared CookieManager, and
            // flush persists the setting. Any failure is ignored.
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            cm.setAcceptCookie(true);
            android.webkit.CookieManager.setAcceptFileSchemeCookies(true);
            cm.flush();
        } catch (Exception ignored) {}
        // Capture action from notification launch intent
        Intent launchIntent = getIntent();
        // The action is stored for configureFlutterEngine and is also posted to the UI thread
        // right away through NotificationActionTask.
        if (launchIntent != null) {
            final String action = launchIntent.getStringExtra("notification_action");
            if (action != null) {
                pendingAction = action;
                runOnUiThread(new NotificationActionTask(this, action, 0));
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // launched the activity.
        setIntent(intent);
        final String action = intent.getStringExtra("notification_action");
        if (action != null) {
            // A newer notification action replaces any earlier pending one before it is
            // dispatched.
            pendingAction = action;
            runOnUiThread(new NotificationActionTask(this, action, 0));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This retries an install deferred by installApk once the user comes back with permission
        // granted. If permission is still missing, the path stays stored for a later resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                String path = this.pendingInstallPath;
                if (path != null) {
                    // The path is cleared before installing so that a second resume cannot open
                    // the installer again for the same file.
                    pendingInstallPath = null;
                    installApk(path);
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reads the picked document as text and answers Dart with a map holding its name and
        // content.
        if (requestCode == pickFileRequestCode) {
            MethodChannel.Result result = pendingResult;
            pendingResult = null;
            if (result == null) {
                return;
            }

            // A cancelled pick, or one without a URI, answers success with null rather than an
            // error, so Dart must handle a null reply.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    // This fallback name is kept when the provider returns no row, no display-name
                    // column or a null value.
                    String name = "imported_vault";
                    Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                if (nameIndex >= 0) {
                                    String value = cursor.getString(nameIndex);
                                    if (value != null) {
                                        name = value;
                                    }
                                }
                            }
                        } finally {
                            CloseHelpers.close(cursor, null);
                        }
                    }

                    // content stays empty when the resolver gives no input stream. The whole
                    // document is read into memory as one string.
                    String content = "";
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    if (inputStream != null) {
                        InputStreamReader reader = new InputStreamReader(inputStream, CharsetDefaults.DEFAULT);
                        BufferedReader buffered = new BufferedReader(reader, 8192);
                        try {
                            content = ReaderHelpers.readText(buffered);
                        } finally {
                            CloseHelpers.close(buffered, null);
                        }
                    }

                    result.success(MapHelpers.mapOf(
                            new KeyValue("name", name),
                            new KeyValue("content", content)
                    ));
                } catch (Exception e) {
                    // Any failure while querying or reading comes back to Dart as a
                    // PICK_FILE_FAILED error carrying the exception message.
                    result.error("PICK_FILE_FAILED", e.getLocalizedMessage(), null);
                }
            } else {
                result.success(null);
            }
        }
    }

    /**
     * Lists files in MediaStore whose relative path or file path contains either marker string.
     * Collections are queried in order: video, images, audio, then downloads on Android 10+. Each
     * collection is sorted newest first, but the combined list is just the results appended in
     * that order. Each entry is a map of path, contentUri, fileName, size, dateModified and
     * mimeType.
     */
    public final ArrayList queryMediaFiles() {
        ArrayList results = new ArrayList();
        // Keys of files already added. The same file can appear in more than one collection, for
        // example a video in both Video and Downloads, so the later copies are dropped.
        Set<String> seen = new HashSet<>();
        ArrayList uris = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uris.add(MediaStore.Video.Media.getContentUri("external_primary"));
            uris.add(MediaStore.Images.Media.getContentUri("external_primary"));
            uris.add(MediaStore.Audio.Media.getContentUri("external_primary"));
            uris.add(DownloadsUri.get());
        } else {
            uris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            uris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            uris.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }

        // Only these extensions are kept. The extension is lowercased first, so "Clip.MP4" gives
        // "mp4" and passes.
        Set<String> allowedExtensions = SetHelpers.setOf(new String[]{"mp4", "mp3", "m4a", "webm", "mkv", "mov", "flv", "avi", "jpg", "jpeg", "png", "webp", "gif"});
        Iterator iterator = uris.iterator();
        while (iterator.hasNext()) {
            Object uri = iterator.next();
            try {
                String[] projection;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // RELATIVE_PATH exists only on Android 10+, which is why both the projection
                    // and the selection differ by version.
                    projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH};
                } else {
                    projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE};
                }
                String selection;
                String[] selectionArgs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Each LIKE with surrounding % wildcards matches the marker anywhere in the
                    // column. In SQLite, LIKE ignores case for ASCII letters.
                    selection = "(" + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? OR " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? OR " + MediaStore.MediaColumns.DATA + " LIKE ? OR " + MediaStore.MediaColumns.DATA + " LIKE ?)";
                    selectionArgs = new String[]{"%OneApp%", "%MediaDrop%", "%OneApp%", "%MediaDrop%"};
                } else {
                    selection = "(" + MediaStore.MediaColumns.DATA + " LIKE ? OR " + MediaStore.MediaColumns.DATA + " LIKE ?)";
                    selectionArgs = new String[]{"%OneApp%", "%MediaDrop%"};
                }
                String sort = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
                // Sorting by DATE_MODIFIED descending puts the newest files first within this
                // collection.
                Cursor cursor = getContentResolver().query((Uri) uri, projection, selection, selectionArgs, sort);
                if (cursor == null) {
                    // A null cursor skips only this collection.
                    continue;
                }
                try {
                    // getColumnIndex returns -1 for a missing column, so each read below falls
                    // back to -1, 0 or an empty string.
                    int idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int nameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    int dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                    int mimeCol = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

                    while (cursor.moveToNext()) {
                        long id = idCol >= 0 ? cursor.getLong(idCol) : -1L;
                        String displayName = "";
                        if (nameCol >= 0) {
                            String value = cursor.getString(nameCol);
                            if (value == null) {
                                value = "";
                            }
                            displayName = value;
                        }
                        String data = "";
                        if (dataCol >= 0) {
                            String value = cursor.getString(dataCol);
                            if (value == null) {
                                value = "";
                            }
                            data = value;
                        }
                        long size = sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L;
                        long dateModified = dateCol >= 0 ? cursor.getLong(dateCol) : 0L;
                        String mime = "";
                        if (mimeCol >= 0) {
                            String value = cursor.getString(mimeCol);
                            if (value == null) {
                                value = "";
                            }
                            mime = value;
                        }

                        // Rows without a name, or with a size of zero or less, are skipped, which
                        // drops empty or unfinished files.
                        if (displayName.length() == 0 || size <= 0L) {
                            continue;
                        }

                        String ext = StringHelpers.substringAfterLast(displayName, '.', "").toLowerCase(Locale.ROOT);
                        if (!allowedExtensions.contains(ext)) {
                            continue;
                        }

                        // The item URI is the collection URI with the row id appended. Without an
                        // id it is an empty string.
                        String contentUri = id >= 0L ? ContentUris.withAppendedId((Uri) uri, id).toString() : "";
                        // The file path is the preferred key. When DATA is empty, name and size
                        // stand in; for example "a.mp4" of 500 bytes gives "a.mp4:500".
                        String dedupeKey = data.length() > 0 ? data : displayName + ":" + size;
                        if (seen.contains(dedupeKey)) {
                            continue;
                        }
                        seen.add(dedupeKey);
                        results.add(MapHelpers.mapOf(
                                new KeyValue("path", data),
                                new KeyValue("contentUri", contentUri),
                                new KeyValue("fileName", displayName),
                                new KeyValue("size", Long.valueOf(size)),
                                new KeyValue("dateModified", Long.valueOf(dateModified)),
                                new KeyValue("mimeType", mime)
                        ));
                    }

                } finally {
                    CloseHelpers.close(cursor, null);
                }
            } catch (Exception ignored) {
                // Any exception only abandons the current collection, and the remaining
                // collections are still queried.
                continue;
            }
        }

        return results;
    }

    /**
     * Writes content to a hidden backup file in three public folders and, on Android 10+, also to
     * a named entry in the MediaStore Downloads collection. Returns true if any one of these
     * writes succeeded. Each failure is swallowed, so one folder that cannot be written does not
     * stop the others.
     */
    public final boolean writeVaultBackup(String content) {
        boolean saved = false;
        try {
            List<File> candidates = ArrayHelpers.asList(new File[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)});
            for (File dir : candidates) {
                try {
                    File backupDir = new File(dir, "OneApp");
                    if (!backupDir.exists()) {
                        backupDir.mkdirs();
                    }
                    FileHelpers.writeText(new File(backupDir, ".vault.enc"), content, CharsetDefaults.DEFAULT);
                    saved = true;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The outer catch only covers building the candidate list; failures inside the loop
            // are caught per folder.
            return saved;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentResolver resolver = getContentResolver();
                Uri collection = DownloadsUri.get();
                Uri existing = null;
                // An existing backup row is looked up by name and path so that later backups
                // overwrite it rather than add another copy under a new name.
                Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[]{"oneapp_vault_backup.dat", "%" + "Download/OneApp" + "%"}, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                            long id = cursor.getLong(idCol);
                            existing = Uri.withAppendedPath(collection, String.valueOf(id));
                        }
                    } finally {
                        CloseHelpers.close(cursor, null);
                    }
                }

                Uri target = existing;
                if (target == null) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "oneapp_vault_backup.dat");
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/OneApp");
                    // No IS_PENDING flag is set here, so the new row is visible immediately.
                    target = resolver.insert(collection, cv);
                }

                if (target != null) {
                    // Mode "wt" truncates the file, so a shorter backup leaves no trailing bytes
                    // from the previous one.
                    OutputStream os = getContentResolver().openOutputStream(target, "wt");
                    if (os != null) {
                        try {
                            byte[] bytes = content.getBytes(CharsetDefaults.DEFAULT);
                            os.write(bytes);
                        } finally {
                            CloseHelpers.close(os, null);
                        }
                    }
                    saved = true;
                }
            } catch (Exception ignored) {
            }
        }
        return saved;
    }

    /**
     * Returns the first non-blank, trimmed backup found, checking the candidate files in list
     * order. The fixed /storage/emulated/0 paths are tried after the public-directory forms of the
     * same folders. On Android 10+ it then falls back to the MediaStore entry written by
     * writeVaultBackup. Returns null when nothing is found or every copy is blank.
     */
    public final String readVaultFile() {
        try {
            List<File> candidates = ArrayHelpers.asList(new File[]{new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "OneApp/.vault.enc"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OneApp/.vault.enc"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OneApp/.vault.enc"), new File("/storage/emulated/0/Documents/OneApp/.vault.enc"), new File("/storage/emulated/0/Download/OneApp/.vault.enc"), new File("/storage/emulated/0/Movies/OneApp/.vault.enc")});
            for (File file : candidates) {
                try {
                    if (file.exists() && file.length() > 0) {
                        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), CharsetDefaults.DEFAULT);
                        String content;
                        try {
                            content = ReaderHelpers.readText(reader);
                        } finally {
                            CloseHelpers.close(reader, null);
                        }
                        // Blank or whitespace-only files count as absent, so the search moves on
                        // to the next candidate.
                        String trimmed = StringHelpers.trim(content).toString();
                        if (trimmed.length() > 0) {
                            return trimmed;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentResolver resolver = getContentResolver();
                Uri collection = DownloadsUri.get();
                // This fallback matches on display name only, in any folder of Downloads, and uses
                // the first row returned.
                Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{"oneapp_vault_backup.dat"}, null);
                if (cursor == null) {
                    return null;
                }
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                    Uri uri = Uri.withAppendedPath(collection, String.valueOf(id));
                    InputStream inputStream = resolver.openInputStream(uri);
                    if (inputStream == null) {
                        return null;
                    }
                    try {
                        BufferedReader buffered = new BufferedReader(new InputStreamReader(inputStream, CharsetDefaults.DEFAULT), 8192);
                        try {
                            String content = ReaderHelpers.readText(buffered);
                            String trimmed = StringHelpers.trim(content).toString();
                            if (trimmed.length() > 0) {
                                return trimmed;
                            }
                        } finally {
                            CloseHelpers.close(buffered, null);
                        }
                    } finally {
                        CloseHelpers.close(inputStream, null);
                    }
                } finally {
                    CloseHelpers.close(cursor, null);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Writes the string, encoded with CharsetDefaults.DEFAULT, into the app's Downloads subfolder.
     * On Android 10+ it returns a relative path such as "Download/<folder>/report.csv". Before
     * that it returns the absolute path of the written file, so callers receive two different path
     * forms.
     */
    public final String saveExportFile(String filename, String bytes, String mimeType) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            Uri collection = DownloadsUri.get();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/OneApp");
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(collection, cv);
            if (uri == null) {
                // A failed insert is reported as an exception rather than a null return.
                throw new IllegalStateException("Could not create export file in Downloads/OneApp");
            }
            try {
                OutputStream os = resolver.openOutputStream(uri, "wt");
                if (os != null) {
                    try {
                        byte[] data = bytes.getBytes(CharsetDefaults.DEFAULT);
                        os.write(data);
                    } finally {
                        CloseHelpers.close(os, null);
                    }
                }
            } catch (Exception e) {
                // If the write fails, the pending row is deleted so no hidden empty file is left
                // behind, and the error is passed on to the caller.
                try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
                throw e;
            }
            ContentValues pending = new ContentValues();
            pending.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING only after the write makes the export visible once it is
            // complete.
            resolver.update(uri, pending, null, null);
            return "Download/OneApp/".concat(filename);
        } else {
            File targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OneApp");
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            File targetFile = new File(targetDir, filename);
            FileHelpers.writeText(targetFile, bytes, CharsetDefaults.DEFAULT);
            MediaScannerConnection.scanFile(getContext(), new String[]{targetFile.getAbsolutePath()}, new String[]{mimeType}, null);
            return targetFile.getAbsolutePath();
        }
    }

    /**
     * Opens the system installer for the APK at path. Returns true once the installer activity has
     * been started, not when installation finishes. A missing file, or one shorter than 1000
     * bytes, returns false. Any exception is printed and returns false.
     */
    public final boolean installApk(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) return false;
            if (file.length() < 1000) return false;

            // Android 8+: if installs from this app aren't allowed yet,
            // send user to Settings screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without install permission, the path is stored and this app's page in the
                // unknown-sources settings is opened. Returns false; onResume later retries the
                // install.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    // Store path so we can install after user grants permission
                    pendingInstallPath = path;
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                    return false;
                }
            }

            // The authority is the package name plus ".fileprovider", and it must match a
            // FileProvider declared in the manifest whose paths cover this file, or getUriForFile
            // throws.
            Uri apkUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);

            // Read access to the content URI is granted to every activity that can handle the
            // intent, so whichever installer the system picks can open the file.
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : activities) {
                grantUriPermission(info.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Read access is also granted explicitly to a fixed list of installer package names. A
            // failure for any one name is ignored.
            for (String packageName : ArrayHelpers.asList(new String[]{"com.google.android.packageinstaller", "com.android.packageinstaller", "com.miui.packageinstaller", "com.samsung.android.packageinstaller", "com.coloros.packageinstaller", "com.oppo.packageinstaller", "com.vivo.abe"})) {
                try {
                    grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {}
            }

            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
