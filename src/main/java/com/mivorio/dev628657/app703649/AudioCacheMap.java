/*
 * Holds audio cache entries in memory, keyed by string, and turns them into and out of a Parcel so
 * AudioCacheLoader and AudioCacheSaver can pass them by intent and file. Setters create an entry
 * on first use, while getters leave the map unchanged and fall back to the shared
 * CacheItem.empty(). Only setStatus and setProgressStatus notify the listener, and the listener is
 * not written to the parcel.
 */
package com.mivorio.dev628657.app703649;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory; it travels to and from the loader and saver as a Parcelable.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order survives a save and load, because writeToParcel walks it and
     * createFromParcel re-adds entries in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private AudioCacheListener listener;

    /**
     * Every setter and the creator go through here, so writing to an unknown key adds a fresh
     * CacheItem.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if( item == null ) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An entry marked complete still counts as not cached while its path is empty.
        return item != null && item.complete && item.path.length() > 0;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get the shared empty item, so callers must not modify what comes back.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getCacheDirPath() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio").getAbsolutePath();
    }

    @Override
    public String getTempPath(String key) {
        return getPath(key) + ".part";
    }

    @Override
    public String createPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // For example, a key ending in /music/song.mp3 gives <audio dir>/<hex of
        // key.hashCode()>_song.mp3; the hash prefix keeps keys with the same file name apart.
        return new File(getCacheDirPath(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setComplete(String key, boolean complete) {
        entry(key).complete = complete;
    }

    @Override
    public void setPath(String key, String path) {
        entry(key).path = path;
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        if( listener != null ) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        // Progress is stored before setStatus, so the listener already sees the new value.
        entry(key).progress = progress;
        setStatus(key, status);
    }

    @Override
    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // After the leading count, each entry is key, path, complete as 1 or 0, status name,
        // progress. createFromParcel reads the same order, so a change here must be matched there,
        // and files saved earlier would no longer read back.
        dest.writeInt(items.size());
        for( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for( int count = source.readInt(); count > 0; count-- ) {
                // A repeated key reuses its entry, so the later record overwrites the earlier one.
                CacheItem item = map.entry(source.readString());
                item.path = source.readString();
                item.complete = source.readInt() == 1;
                item.status = CacheItem.Status.valueOf(source.readString());
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
