/*
 * Runs each request on the IntentService worker thread. It flattens the AudioCacheMap extra into a
 * Parcel and writes its bytes to the named app-private file, in the layout AudioCacheLoader reads
 * back. Every result broadcast carries the file name so receivers can match it to their request.
 */
package com.mivorio.dev628657.app703649;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an audio cache map to a file in the app's private files and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivorio.dev628657.app703649.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        Intent result;
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            result = new Intent(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | RuntimeException e) {
            // Reached on a write failure or any RuntimeException, including a missing map extra,
            // which fails at writeToParcel.
            result = new Intent(PREFIX + "AudioCacheSaver.broadcast.ERROR");
        } finally {
            // Recycled on both paths; marshall has already copied the bytes out.
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
