/*
 * Writes an AudioCacheMap, looked up by file name through AudioCacheService.getCache, to storage
 * on the IntentService worker thread. It reports the outcome as a local SAVED, CANCELLED or ERROR
 * broadcast that carries the request's extras. onStartCommand runs first on the main thread: on
 * API 26 and up it puts the service in the foreground, and for a CANCEL action it trips the
 * running save's signal and stops the service. Queued intents then reach onHandleIntent one at a
 * time, and the foreground state is dropped after each one and again in onDestroy.
 */
package com.mivorio.dev137436.app246770;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses the same channel id and creates the channel with the same settings.
     */
    private static String channelId = "audio_cache";
    /**
     * AudioCacheUpdater uses the same resource id for its notification.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private boolean foreground;
    /**
     * Signal of the save in progress. It is volatile because the worker thread sets it while
     * onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile CancelableTask cancelSignal;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Results go out through LocalBroadcastManager, so only receivers inside this process get
        // them.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: it is hidden on the lock screen, has low importance, and
            // shows no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            mgr.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets a save that is still running see the signal when the service is
        // destroyed. The worker holds its own reference, so nulling the field does not hide the
        // cancel from it.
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
        // Cancellation is handled in onStartCommand
        if ("com.mivorio.dev137436.app246770.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
            return;
        // The same name both looks up the in-memory cache and names the file that save writes.
        String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app246770.extra.FILENAME");
        AudioCacheMap audioCache = AudioCacheService.getCache(cacheFileName);
        boolean completed = false;

        // A missing cache or a null or empty name skips the save and leaves completed false, so an
        // ERROR broadcast follows.
        if (audioCache != null && cacheFileName != null && cacheFileName.length() > 0) {

            // The worker keeps its own reference, because onDestroy clears the field on the main
            // thread.
            final CancelableTask signal = new CancelFlag();
            cancelSignal = signal;

            try {
                // The signal is passed to save and read afterwards to choose between CANCELLED and
                // SAVED.
                audioCache.save(this, cacheFileName, signal);

                // A cancelled save still sets completed, so CANCELLED is not followed by an ERROR
                // broadcast.
                if (signal.isCancelled()) {
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.CANCELLED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // All request extras, including the file name, are copied so receivers can
                        // match the result to their request.
                        newIntent.putExtras(intent);
                    }
                    broadcaster.sendBroadcast(newIntent);
                }
                else {
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        newIntent.putExtras(intent);
                    }
                    broadcaster.sendBroadcast(newIntent);
                }
                completed = true;
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from save leaves completed false, which sends the ERROR broadcast
                // below.
                completed = false;
            }
        }

        if (!completed) {
            final Intent newIntent = new Intent();
            newIntent.setAction("com.mivorio.dev137436.app246770.AudioCacheSaver.broadcast.ERROR");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                newIntent.putExtras(intent);
            }
            broadcaster.sendBroadcast(newIntent);
        }

        // The foreground state is dropped after each intent, and the next onStartCommand enters it
        // again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips both the notification and the cancel handling and is only passed to
        // the base class.
        if (intent != null) {
            // On API 26 and up, every non-null intent, CANCEL included, puts the service in the
            // foreground on the main thread before the intent is queued.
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
            // CANCEL trips the signal of the save now running, if there is one, and then leaves
            // the foreground. stopSelf without a start id asks the service to stop even while
            // other intents are queued, and onDestroy cancels once more.
            if (action != null && action.equals("com.mivorio.dev137436.app246770.AudioCacheSaver.action.CANCEL")) {

                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }

        // The base class queues the intent for onHandleIntent; a CANCEL intent is queued too and
        // skipped there.
        return super.onStartCommand(intent, flags, startId);
    }
}
