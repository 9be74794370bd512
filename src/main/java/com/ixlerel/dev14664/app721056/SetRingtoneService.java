/*
 * Handles one request at a time off the main thread, as an IntentService. onHandleIntent reads the
 * track, its asset folder and the sound type from extras, copies the track through
 * copyToSharedStorage and, when the media store returns a uri, makes it the system default for
 * that type. open picks the source: the app's assets, a cached copy, or the network. Unless an
 * exception other than IOException or SecurityException escapes, each request ends with one local
 * broadcast whose action is PREFIX plus RINGTONE_SET or ERROR.
 */
package com.ixlerel.dev14664.app721056;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to shared
 * storage, registers it with the media store and makes it the default of its type. Answers with
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev14664.app721056.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An absent type defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // ERROR stands unless every step succeeds; a missing item or a live stream goes straight
        // to the answer.
        String result = "ERROR";
        if (item != null && !item.type.isLiveStream()) {
            try {
                Uri uri = copyToSharedStorage(item, folder, type);
                if (uri != null) {
                    // setActualDefaultRingtoneUri throws SecurityException when the app may not
                    // write system settings; that is caught below and answered as ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "RINGTONE_SET";
                }
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + result);
        // The category lets receivers whose filters list CATEGORY_DEFAULT match the answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Copies the track into the shared sounds folder of its type and registers it with the media
     * store, through the store itself from Android 10 on.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; every other value, including
        // TYPE_ALL, falls to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The name is the uri's last path segment, so sounds/bell.ogg gives bell.ogg. It serves as
        // the display name and, before Android 10, as the file name, so a later track with the
        // same name replaces the earlier file.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // For each of the three known types exactly one flag is true; any other type sets all
        // three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The source is opened first, so a track that can't be read leaves no entry behind.
            try (InputStream source = open(item, folder)) {
                // When insert returns null, null is returned, the try closes the source, and no
                // default is set.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        // copy closes both the source and the media store's output stream.
                        copy(source, resolver.openOutputStream(uri));
                    } catch (IOException e) {
                        // A copy that fails midway leaves no partial entry.
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                }
                return uri;
            }
        }
        // Before Android 10 the file is written straight into the public folder, replacing any
        // file of the same name, and only then registered with its path in DATA.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Checking isDirectory first keeps an existing folder from being treated as a failed
        // mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, name);
        copy(open(item, folder), new FileOutputStream(target));
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        // getContentUriForPath chooses the internal or external audio table from where the path
        // lies.
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is looked up inside the folder when one is given, so folder tones and uri
            // bell.ogg open tones/bell.ogg; a null or empty folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String cached = AudioService.getCachedPath(item.uri);
        // A cached download is preferred; otherwise the uri is fetched over the network.
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Taking the parameters as resources closes both streams on every exit, including a failed
        // read or write.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n = source.read(buffer); n != -1; n = source.read(buffer)) {
                target.write(buffer, 0, n);
            }
        }
    }
}
