/*
 * Copies one track into shared audio storage and makes it the system default sound of the
 * requested kind, on the IntentService worker thread. onHandleIntent reads the item, asset folder
 * and sound type from prefixed extras. It then calls store, which picks a directory by type, opens
 * the source through open, copies it with copy and registers the result with the media store. The
 * returned URI becomes the default. Each request ends in exactly one broadcast limited to this
 * package: RINGTONE_SET with the type, or ERROR with the exception's message.
 */
package com.mivorio.dev628657.app703649;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage and sets it as the default ringtone, notification sound or
 * alarm sound. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by every extra and action read or sent here, so senders and receivers must build
     * names from the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev628657.app703649.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A live stream is not copied; throwing here sends the refusal through the same ERROR
            // broadcast as a real failure.
            if( item == null || item.type.isLiveStream() ) {
                throw new IOException("Not a sound file");
            }
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // The message can be null, in which case the extra carries null.
            result.putExtra("com.mivorio.dev628657.app703649.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Copies the sound into the media store as the given kind of sound.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to DIRECTORY_NOTIFICATIONS and TYPE_ALARM to DIRECTORY_ALARMS;
        // any other value, including unexpected ones, goes to DIRECTORY_RINGTONES.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Takes the part after the last slash, so "sounds/bell.mp3" gives "bell.mp3". A path with
        // no slash is used whole, because lastIndexOf returns -1 and the substring starts at 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The three flags match the type compared here; a type outside the three leaves all of
        // them false, even though the file goes to the ringtones directory.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // The source stream is closed when either branch returns or throws, after its copy.
        try (InputStream in = open(item, folder)) {
            // From API 29 the file is written through the media store under a relative path.
            // Earlier versions write it directly to public storage and register its absolute path
            // in the DATA column.
            if( Build.VERSION.SDK_INT >= 29 ) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The result of mkdirs is not checked; if the folder is missing, FileOutputStream
            // throws and the ERROR broadcast follows.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    /**
     * Assets are read relative to the playlist folder, remote items through the URL's own stream,
     * and anything else as a local file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if( item.isAsset() ) {
            // A folder of "morning" with uri "intro.mp3" opens "morning/intro.mp3"; a null or
            // empty folder opens the uri at the root of the assets.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    /**
     * Copies in 8 KB chunks until read returns -1 at the end of the stream. Neither stream is
     * closed here, because the callers' try blocks own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while( (count = in.read(buffer)) > 0 ) {
            out.write(buffer, 0, count);
        }
    }
}
