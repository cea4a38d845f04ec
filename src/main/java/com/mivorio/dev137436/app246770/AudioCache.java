package com.mivorio.dev137436.app246770;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: downloads, item flags and states, and where the
 * cached files are.
 */
public interface AudioCache {

    /**
     * Told each time the state of a cached item changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    /**
     * Starts downloading from into the cache; false when nothing could be started.
     */
    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String from);

    /**
     * Marks the downloaded file of key as kept (true) or not.
     */
    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    void setItemProgressState(String key, int progress, CacheItem.CacheState state);

    void setItemStatus(String key, CacheItem.CacheState status);

    String getItemName(String key);

    String getFilePath(String key);

    boolean deleteItem(String filename);

    boolean isStored(String filename);

    boolean hasItem(String filename);

    CacheItem getItem(String filename);

    String getCacheDirectory();
}
