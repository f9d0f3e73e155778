/*
 * Runs each request on the IntentService worker thread. It reads the named app-private file whole
 * and rebuilds an AudioCacheMap from its Parcel bytes through AudioCacheMap.CREATOR, undoing the
 * layout AudioCacheSaver writes. It then broadcasts the map, and every result carries the
 * requested file name back.
 */
package com.mivorio.dev628657.app703649;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache file and broadcasts LOADED with the map, or ERROR. A file that does not
 * exist yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev628657.app703649.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent result;
        try {
            AudioCacheMap map = new AudioCacheMap();
            File file = getFileStreamPath(filename);
            // A missing file leaves the new empty map, so a first load still broadcasts LOADED.
            if( file.exists() ) {
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                    in.readFully(bytes);
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end of the data, so without the
                // rewind createFromParcel would start reading past it.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }
            result = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
            result.putExtra(PREFIX + "extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            // Reached on a read failure or on data createFromParcel rejects, such as a status name
            // CacheItem.Status.valueOf does not know; no map is attached.
            result = new Intent(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
