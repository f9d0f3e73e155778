package com.mivorio.dev628657.app703649;

/**
 * The audio cache: entries keyed by the uri of a web file.
 */
public interface AudioCacheStore {

    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean hasItem(String key);

    /** True when the entry's download is complete. */
    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    CacheItem getItem(String key);

    String getPath(String key);

    /** The directory of the downloaded files (Context.getCacheDir already names the app's cache directory). */
    String getCacheDirPath();

    String getTempPath(String key);

    /** A new file path in the cache directory for the key. */
    String createPath(String key);

    void setListener(AudioCacheListener listener);

    void setComplete(String key, boolean complete);

    void setPath(String key, String path);

    /** Creates the entry when the key has none. */
    void setStatus(String key, CacheItem.Status status);

    void setProgressStatus(String key, int progress, CacheItem.Status status);

    void setProgress(String key, int progress);
}
