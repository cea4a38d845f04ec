package com.mivorio.dev137436.app246770;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads one audio cache file into a new map on a worker thread, publishes it
 * with AudioCacheService.putCache and reports the outcome as a local broadcast carrying the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.";

    private LocalBroadcastManager broadcaster;
    private volatile CancelableTask cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running on the worker thread when the service is torn down.
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            final CancelableTask signal = new CancelFlag();
            cancelSignal = signal;
            final AudioCacheMap cache = new AudioCacheMap();
            try {
                cache.load(this, filename, signal);
                if (signal.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Published before LOADED goes out, so receivers find it by name.
                    AudioCacheService.putCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelSignal = null;
        }

        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
    }
}
