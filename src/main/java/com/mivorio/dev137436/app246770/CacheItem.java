package com.mivorio.dev137436.app246770;

/**
 * One entry of an audio cache: where its file is, whether that file is kept, its state and the
 * playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean saved;
    public CacheState state = CacheState.NONE;
    /**
     * Absolute path of the cached file, empty when none was assigned.
     */
    public String filePath = "";
    public int progress;

    /**
     * A new item with no file, not saved and in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.saved = saved;
        item.state = state;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
