/*
 * Marks one entry of a cache file as downloaded. It loads an AudioCacheMap from the named file,
 * sets the path, flag and DOWNLOADED status for the given key, and saves the map back. The outcome
 * is reported as a local SAVED, CANCELLED or ERROR broadcast with the request's extras. Unlike
 * AudioCacheSaver, it builds a fresh map from the file instead of using an in-memory cache.
 * Notification, foreground and CANCEL handling in onStartCommand match AudioCacheSaver.
 * cancelSignal points first at the load signal and then at the save signal, so a CANCEL reaches
 * whichever step is running. Each outcome that has already sent its broadcast breaks out of the
 * labelled block to the shared foreground teardown.
 */
package com.mivorio.dev137436.app246770;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private boolean foreground;
    /**
     * Signal of the load or save now running. It is volatile because the worker sets it while the
     * main thread cancels it.
     */
    private volatile CancelableTask cancelSignal;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            mgr.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // This cancels a load or save still running when the service is destroyed. The worker
        // keeps its own local reference, so the cancel still reaches it after the field is nulled.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Breaking out of this label skips the ERROR check and goes straight to the foreground
        // teardown.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app246770.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // success starts false, so a null or empty file name, key or path falls through to
                // the ERROR broadcast.
                boolean success = false;
                final String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.AUDIO_CACHE_FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    final String key = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // success is set once all three extras are present, and a later
                            // IOException resets it.
                            success = true;

                            // The map starts fresh. If the file is missing, nothing is loaded into
                            // it, and the setters below act on this new map.
                            final AudioCacheMap audioCache = new AudioCacheMap();

                            // The worker keeps its own reference, because onDestroy clears the
                            // field on the main thread.
                            final CancelableTask loadSignal = new CancelFlag();
                            cancelSignal = loadSignal;

                            try {
                                audioCache.load(this, cacheFileName, loadSignal);
                                // A cancel during the load sends CANCELLED and skips the save, so
                                // this service does not write the file.
                                if (loadSignal.isCancelled()) {
                                    sendCancelled(intent);
                                    cancelSignal = null;
                                    break handling;
                                }
                                // The field is cleared so a later CANCEL does not trip a signal
                                // whose load has already finished.
                                cancelSignal = null;
                            } catch (FileNotFoundException e) {
                                // A missing cache file is not an error; a new one gets written
                            } catch (IOException e) {
                                e.printStackTrace();
                                success = false;
                                cancelSignal = null;
                            }

                            if (success) {
                                // Three updates are made to the one entry: its path, a flag set to
                                // true, and the DOWNLOADED status.
                                audioCache.setPath(key, path);
                                audioCache.setFlag(key, true);
                                audioCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                                if (cacheFileName != null && cacheFileName.length() > 0) {

                                    final CancelableTask saveSignal = new CancelFlag();
                                    // A new signal is made for the save, so a CANCEL arriving from
                                    // here on targets the save.
                                    cancelSignal = saveSignal;

                                    try {
                                        audioCache.save(this, cacheFileName, saveSignal);

                                        // A cancelled save sends only CANCELLED, with neither
                                        // SAVED nor ERROR.
                                        if (saveSignal.isCancelled()) {
                                            sendCancelled(intent);
                                            break handling;
                                        }

                                        cancelSignal = null;

                                        final Intent newIntent = new Intent();
                                        newIntent.setAction("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.SAVED");
                                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            newIntent.putExtras(intent);
                                        }
                                        broadcaster.sendBroadcast(newIntent);
                                        // Leaving the block here keeps the ERROR check below from
                                        // running after SAVED.
                                        break handling;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // A failed save resets success, so the ERROR broadcast
                                        // below is sent.
                                        success = false;
                                    }
                                }
                            }
                        }
                    }
                }

                // This is reached with success false when an extra is missing or empty, when the
                // load throws an IOException, or when the save throws one.
                if (!success) {
                    sendError(intent);
                }
            }
            else if ("com.mivorio.dev137436.app246770.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // The foreground state is dropped after each intent; the next onStartCommand enters it
        // again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On API 26 and up, every non-null intent, CANCEL included, puts the service in the
            // foreground before it is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL trips whichever signal, load or save, is current, then leaves the foreground
            // and asks the service to stop, even with intents still queued.
            if (action != null && action.equals("com.mivorio.dev137436.app246770.AudioCacheUpdater.action.CANCEL")) {

                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the CANCELLED broadcast, copying all extras of the request so receivers can match it.
     */
    private void sendCancelled(final Intent intent) {
        final Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            newIntent.putExtras(intent);
        }
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Sends the ERROR broadcast with the request's extras.
     */
    private void sendError(final Intent intent) {
        final Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev137436.app246770.AudioCacheUpdater.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            newIntent.putExtras(intent);
        }
        broadcaster.sendBroadcast(newIntent);
    }
}
