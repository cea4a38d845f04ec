/*
 * Keeps the active audio cache map, starts downloads into it and coordinates separate loader,
 * saver, updater and downloader services through in-process local broadcasts. Work enters through
 * onStartCommand actions or the AudioCache methods, goes to download, startLoader or saveCache,
 * and returns as helper broadcasts. Four inner receivers turn those broadcasts into item status
 * changes, counter updates and app-facing broadcasts. The receivers share currentFilename, the
 * loading and saving names, pendingUrls, activeDownloads and the change and save timestamps, and
 * the static caches map hands AudioCacheMap objects between components by filename. Receivers are
 * registered in onCreate and unregistered in onDestroy, and the service stays in the foreground
 * while activeDownloads is above zero.
 */
package com.mivorio.dev137436.app246770;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache mostly by delegating to cacheMap; once onDestroy has set cacheMap to null,
 * these methods return empty defaults instead of throwing.
 */
public class AudioCacheService extends Service implements AudioCache {
    //Constants
    public static final String ACTION_START = "com.mivorio.dev137436.app246770.AudioCache.action.START";
    /**
     * SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE are the actions onStartCommand
     * matches; any other action falls through all branches and the service just returns
     * START_NOT_STICKY.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app246770.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app246770.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM_FLAG = "com.mivorio.dev137436.app246770.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app246770.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev137436.app246770.AudioCache.action.DELETE";
    /**
     * Actions of the local broadcasts this service sends to the app; every one is built with
     * CATEGORY_DEFAULT so filters that declare that category match.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app246770.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app246770.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app246770.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app246770.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app246770.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app246770.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app246770.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app246770.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app246770.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Tags each downloader request with the cache filename that was current when it started, so
     * FileDownloaderReceiver can tell results for the current cache from results for another one.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app246770.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app246770.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app246770.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app246770.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivorio.dev137436.app246770.extra.FILE";
    /**
     * Holds CacheState.name(), so a receiver turns it back into the enum with valueOf.
     */
    public static final String EXTRA_AUDIO_CACHE_STATUS = "com.mivorio.dev137436.app246770.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app246770.extra.ERROR_MESSAGE";
    /**
     * On SAVE_CACHE, true skips the save unless hasUnsavedChanges reports a change newer than the
     * last confirmed save; false or absent forces a save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev137436.app246770.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app246770.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app246770.extra.OVERWRITE";
    /**
     * markNotFound writes a boolean preference under this prefix plus the filename, e.g.
     * "notfound_" + "a.cache" gives the key "notfound_a.cache".
     */
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";
    /**
     * Passed through defaultCacheSize() as the first constructor argument of every AudioCacheMap
     * this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    //Members
    LocalBroadcastManager localBroadcastManager;
    /**
     * Filename of the cache that cacheMap belongs to; switchToCache sets it, and it is empty until
     * then, so saveIfChanged cannot start a save before a cache is chosen.
     */
    String currentFilename = "";
    /**
     * Filename of the load that is running, or empty; startLoader refuses a second load of the
     * same name, and loader broadcasts for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * A load held back until the running save ends; each saver outcome starts it with startLoader
     * and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Filename of the save that is running, or empty; saver results for any other name are
     * ignored, and startSaver will not restart the same name.
     */
    private String savingFilename;
    /**
     * Set from saveStartTime only when a save is confirmed; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Taken when the saver starts, so a change stamped while the save runs stays newer than the
     * confirmed save time.
     */
    private long saveStartTime;
    /**
     * Stamped by every item status change and by completed loads and merges; a value above
     * lastSaveTime means there is something to save.
     */
    private long lastChangeTime;
    /**
     * Number of downloads started by download() that have not yet finished, been cancelled or
     * failed; each end decrements it, clamped at 0, and reaching 0 saves and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Keys with a download in progress; set to null whenever the last key is removed, so null and
     * empty mean the same thing for isPending.
     */
    private Set<String> pendingUrls;
    /**
     * Created lazily and reused for the start notification and all progress updates, so each
     * update only changes text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static map from cache filename to AudioCacheMap: startSaver publishes the map here before
     * starting the saver, and the loader receiver reads loaded maps from it. It is a lazily
     * created ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Extra listener that gets each status change after the broadcast, when it is not null.
     */
    private AudioCache.StatusListener statusListener;
    /**
     * Attached as the statusListener of the current map; each item status change stamps
     * lastChangeTime, which marks the cache as changed for the next saveIfChanged, and then
     * broadcasts STATUS_CHANGE.
     */
    private AudioCache.StatusListener cacheStatusListener = new AudioCache.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, state);
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the path that could not be deleted.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created when the instance is constructed, before onCreate; onCreate replaces it only when it
     * is null or EMPTY_CACHE, and attaches the status listener that this initializer leaves unset.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Handles AudioCacheLoader broadcasts in two modes: with MERGE_AND_DELETE a different cache
     * file is merged into the current one and then removed, and without it a normal load of the
     * current filename is finished.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded map takes over the current map's entries, becomes the
                    // current map under currentFilename, and its source file is deleted and marked
                    // as not found.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app246770.extra.MERGE_AND_DELETE", false)) {
                        // A file equal to the current one is not merged into itself.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                // Rebinding both listeners routes delete results and status
                                // changes of the merged map back to this service.
                                loadedCache.deleteListener = deleteCallback;
                                loadedCache.statusListener = cacheStatusListener;
                                // The current map's contents go into the loaded map through
                                // moveFrom before the loaded map replaces it; nothing moves when
                                // both are the same object or there is no current map.
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    loadedCache.moveFrom(cacheMap);
                                }
                                cacheMap = loadedCache;
                                // Publishes the merged map under the current name, so a later save
                                // writes it under that name rather than under the merged file's
                                // name.
                                AudioCacheService.putCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the bare filename inside the app's
                                // private files directory.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {

                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // the merged cache file is no longer needed, result is ignored
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Records in preferences that this filename no longer holds a
                                // cache, whether or not a file existed to delete.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    // Drops the entry under the merged file's name, so only
                                    // currentFilename still refers to the merged map.
                                    caches.remove(filename);
                                }
                                // Stamping the change time makes hasUnsavedChanges true, so the
                                // next saveIfChanged writes the merged result.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Normal mode only accepts a load for the filename that is still current;
                        // a load finishing after a switch to another cache is ignored and
                        // loadingFilename is left as it is.
                        if (filename.equals(currentFilename)) {
                            // switchToCache looks up the map stored under filename in caches and,
                            // since addCurrent is true, moves the current map's entries into it
                            // when it is a different object.
                            switchToCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing the tracked name lets a later startLoader for the same
                            // filename run again.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is tracking is reported as cancelled; stale
                // cancellations are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app246770.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only recorded in preferences with no broadcast,
                // while a missing file for the tracked normal load becomes a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app246770.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are not reported, and normal-mode errors only count
                // for the tracked filename.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each outcome for the tracked save (saved, cancelled or error) broadcasts it, clears
     * savingFilename and then starts any load held in pendingFilename, so a held-back load runs
     * whichever way the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A change made while the save ran is newer than its start, so it is still
                    // saved later.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The held-back load starts only after savingFilename is cleared; startLoader
                    // itself clears pendingFilename too, and the extra reset here also covers a
                    // load it refused because the name was already loading.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a cache other than the current one; SAVED reports the download, and all
     * three outcomes end the key's pending download bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // When the result asks for autoplay, the carried PendingIntent is sent; a
                    // cancelled PendingIntent throws CanceledException, which is caught so the
                    // rest of the result is still handled.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app246770.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to start
                            }
                        }
                    }

                    // Only a key still in pendingUrls was counted by download(), so only then is
                    // activeDownloads decremented; otherwise DOWNLOADED is broadcast without
                    // touching the counter.
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped at 0 so extra results cannot push the counter negative; at zero,
                        // pending changes are saved and stopForeground(true) leaves the foreground
                        // and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.KEY");
                // Cancellation or error of an update is not broadcast; only a pending key is
                // removed and counted down, with the same clamp and save at zero.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; a result is acted on when its tagged cache filename is
     * current, or otherwise when its key is already an item of cacheMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the broadcast carries no cache filename, so such results depend on
            // cacheMap.contains(key).
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.dev137436.app246770.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Setting the status runs cacheStatusListener, which stamps lastChangeTime and
                    // broadcasts STATUS_CHANGE before DOWNLOADING goes out.
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                    // pendingUrls is a set, so adding a key download() already added has no
                    // effect; activeDownloads is not changed here.
                    addPendingUrl(key);
                    broadcastDownloading(key, path);
                }
            }
            // Starts a second if-chain; the action equals at most one constant, so at most one
            // branch runs per broadcast.
            if ("com.mivorio.dev137436.app246770.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the item as stored and DOWNLOADED; each call stamps lastChangeTime
                        // through the status listener, so the next saveIfChanged persists it.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app246770.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone, nothing to start
                                }
                            }
                        }
                        // Read before the key is removed below: for example, after download("u")
                        // makes activeDownloads 1, its DOWNLOADED result finds "u" pending,
                        // removes it, counts down to 0, saves and leaves the foreground. Results
                        // for the current cache count down even when the key is no longer pending.
                        boolean wasPending = isCurrent || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache's filename is handed to
                    // AudioCacheUpdater to record in that cache, even when the key was also
                    // handled in cacheMap above.
                    if (!isCurrent) {
                        //Handle download for non-current caches
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
                            // Explicit intent with no data URI: the action string tells
                            // AudioCacheUpdater what to do, and the class picks the component.
                            Intent updaterIntent = new Intent("com.mivorio.dev137436.app246770.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra("com.mivorio.dev137436.app246770.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev137436.app246770.extra.PATH", path);
                            // ContextCompat calls startForegroundService on Android O and later
                            // and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app246770.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Progress only updates the shared notification; the item status and counters are
                // not changed.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app246770.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app246770.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Keeps the text after the last '/' or, when there is none, after the last
                    // '\\'; for example "/data/x/a.mp3" gives "a.mp3", and a path with neither
                    // separator is used whole.
                    String filenameOnly = "";
                    final char separatorChar = '/';
                    if (path != null) {
                        filenameOnly = path;
                        int p = filenameOnly.lastIndexOf(separatorChar);
                        if (p < 0)
                            p = filenameOnly.lastIndexOf('\\');
                        if (p >= 0)
                            filenameOnly = filenameOnly.substring(p + 1);
                    }

                    // The builder is shared; download() resets text and progress for each new
                    // download.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place instead of a second one being added; missing byte counts
                    // default to 0.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev137436.app246770.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app246770.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(key, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each bind gets a binder wrapping this instance, so bound clients call the AudioCache methods
     * directly on the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager must exist before any receiver is registered and before a broadcast
     * can be sent; the channel is created on O and later because a notification there needs a
     * channel id, and "audio_cache" matches the builder.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.initDirectory(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, importance);
            // VISIBILITY_SECRET keeps these notifications off the lock screen, and the low
            // importance and disabled badge, lights and vibration keep progress updates quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Reuses the map built by the field initializer unless it is missing or the shared
        // EMPTY_CACHE, which must not receive this service's listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy resets the
        // fields, so no receiver is registered twice.
        if (downloaderReceiver == null) {
            //Receiver for file download progress broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246770.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app246770.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app246770.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app246770.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app246770.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            //Receiver for cache save broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the saver receiver starts with no tracked save; the loader block
                // does the same for loads.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            //Receiver for cache load broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            //Receiver for cache updater broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; for save and load, an empty or missing filename falls back
     * to currentFilename, and if both are empty saveCache and startLoader ignore the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // onlyIfChanged false forces a save even when nothing changed since the last confirmed
            // one.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM_FLAG)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app246770.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent is passed on to the downloader with the request and sent
            // later, when the result comes back.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(from);
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until a
        // new start or bind.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no late helper result changes state while shutting down;
     * changes are then handed to a saver, listeners are detached, and cacheMap is set to null so
     * AudioCache methods fall back to defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Publishes the map in caches before starting AudioCacheSaver, which gets only the filename in
     * its intent; a request for the name already being saved is ignored, and a different name
     * replaces savingFilename, so the earlier save's result is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            // saveStartTime, not the completion time, becomes lastSaveTime when SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Saves under currentFilename, so nothing is saved while no cache has been switched to.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Returns null for a null or empty name and before the first putCache has created the map.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * A null cache removes the filename's entry; null or empty filenames are ignored and do not
     * create the map.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * apply() stores the preference in memory at once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Refuses a second run for the name already loading; AudioCacheLoader is started with plain
     * startService and reports back through the loader receiver.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * On a cache miss a fresh empty map is published under filename and a load is started; its
     * LOADED result later calls back here with addCurrent true, and the entries of that empty
     * placeholder are moved into whatever map caches then holds for the name.
     */
    void switchToCache(String filename, boolean addCurrent) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.putCache(filename, cacheMap);
            startLoader(filename);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = cacheStatusListener;
            // With addCurrent false the previous map's entries are left behind, and the found map
            // replaces it as it is.
            if (addCurrent && cacheMap != null && cache != cacheMap) {
                cache.moveFrom(cacheMap);
            }
            cacheMap = cache;
        }
        // Set on both paths, so LOADED results for this filename count as current from now on.
        currentFilename = filename;
    }

    /**
     * True when a status change happened after the start of the last confirmed save; both start
     * at 0, so a fresh service has none.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sent when download finds the item stored with its file present, so callers can use the
     * existing path instead of waiting for DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastLoaded(String key) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String key) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The key goes into EXTRA_FILE and the status as its enum name.
     */
    void broadcastStatusChanged(String filename, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An empty EXTRA_FILE marks an error that is not tied to an item.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Called once for each download that download() starts; calling startForeground again with the
     * same id only replaces the notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * setOnlyAlertOnce stops the frequent progress updates from alerting again, and setOngoing
     * keeps the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * False for a null key or when no download is pending.
     */
    boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Returns true when the item is already downloading, already stored with its file present, or
     * a new download was started; returns false for a missing key, no cacheMap, or no network.
     */
    @Override
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending is not requested again, so activeDownloads is not counted twice
        // for it.
        if (isPending(from))
            return true;

        // The shared builder is reset to empty text and no progress before the notification is
        // built, so leftover progress from an earlier download is not shown.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .setProgress(0, 0, false)
                .build();

        if (cacheMap != null && from != null && from.length() > 0) {
            // overwrite only decides whether this stored-file shortcut is skipped; a stored item
            // whose file is missing falls through and is downloaded again.
            if (!overwrite && cacheMap.isStored(from)) {
                String to = cacheMap.getFilePath(from);
                if (new File(to).exists()) {
                    cacheMap.setStatus(from, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from, to);
                    return true;
                }
            }
            // Without a network nothing changes, not even the item status, and the method returns
            // false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);

                // mkdirs makes sure the target directory exists; a directory that already exists
                // is fine.
                new File(cacheMap.getDirectory()).mkdirs();

                // The pending path is stored on the item first, and EXTRA_TO_PATH reads it back
                // through getFilePath.
                final String to = cacheMap.createPendingPath(from);
                cacheMap.setPath(from, to);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(from));
                intent.putExtra("com.mivorio.dev137436.app246770.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the cache that is current now, so a result arriving after
                // a switch is routed to AudioCacheUpdater instead.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra("com.mivorio.dev137436.app246770.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev137436.app246770.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite parameter only
                // affects the stored-file check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app246770.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The counter is incremented and the foreground started before the downloader
                // service starts, and the key is added to pendingUrls afterwards, so the count is
                // in place before any result can be handled.
                startForegroundNotification(notification);
                startService(intent);
                addPendingUrl(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    @Override
    public boolean downloadItem(String from) {
        return download(from, false, false, null);
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemProgressState(String key, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(key, progress, state);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public String getItemName(String key) {
        // Returns an empty string when there is no cacheMap.
        return cacheMap != null ? cacheMap.getItemName(key) : "";
    }

    @Override
    public String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /**
     * Deletion needs the item to be stored; it returns true even when the path is empty and
     * nothing is done.
     */
    @Override
    public boolean deleteItem(final String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0
                && cacheMap.isStored(filename)) {
            // An empty stored path skips all file work, yet the method still returns true, as the
            // Javadoc notes.
            final String filePath = cacheMap.getFilePath(filename);
            if (filePath != null && filePath.length() > 0) {
                File cacheFile = new File(filePath);
                if (cacheFile.exists()) {
                    // The callback runs after the deletion finishes and reads the cacheMap field
                    // at that moment, not the map in use when the delete was started.
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {

                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setFlag(filename, false);
                                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, filePath);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleter.execute(filePath);
                } else {
                    cacheMap.setFlag(filename, false);
                    cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isStored(String filename) {
        return cacheMap != null && cacheMap.isStored(filename);
    }

    @Override
    public boolean hasItem(String filename) {
        return cacheMap != null && cacheMap.contains(filename);
    }

    @Override
    public CacheItem getItem(String filename) {
        // Returns CacheItem.empty() instead of null when there is no cacheMap.
        return cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Returns an empty string when there is no cacheMap.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }
}
