/*
 * Drives AudioCacheService, its saver and updater services and FileDownloader against a loopback
 * HttpServer that serves a fixed random song and an HTML page, and checks the local broadcasts
 * they send. Each test gets a fresh server on a free port and a ServiceRunner built with every
 * action in ACTIONS. The runner's await hands back the received intent for the given actions, so a
 * run of await calls follows the order in which the service is expected to report. The static
 * cache map for CACHE is reset before each test, so a map set by one test does not reach the next.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Cache file name the screen opens by default; it is passed both as the FILENAME extra and to
     * switchToCache.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The loader's broadcasts append only the event name, while saver and updater names append
     * broadcast. or action. first, as in SAVER + "broadcast.SAVED".
     */
    private static final String LOADER = "com.mivorio.dev137436.app246770.AudioCacheLoader.broadcast.";
    private static final String SAVER = "com.mivorio.dev137436.app246770.AudioCacheSaver.";
    private static final String UPDATER = "com.mivorio.dev137436.app246770.AudioCacheUpdater.";
    /**
     * Every action any test here awaits; the list is handed to each ServiceRunner built in this
     * class, including the one rebuilt partway through the first test.
     */
    private static final String[] ACTIONS = {AudioCacheService.BROADCAST_ERROR, SAVER + "broadcast.SAVED", SAVER + "broadcast.ERROR",
            SAVER + "broadcast.CANCELLED", UPDATER + "broadcast.ERROR", AudioCacheService.BROADCAST_DOWNLOADING, FileDownloader.ACTION_FD_PROGRESS,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_DELETED,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE, LOADER + "LOADED", LOADER + "FILE_NOT_FOUND"};

    /**
     * The song the server sends; every download is compared byte for byte against it.
     */
    private final byte[] song = new byte[70000];
    private HttpServer server;
    private String url;
    private ServiceRunner runner;

    @Before
    public void setUp() throws Exception {
        // A fixed seed of 1 gives the same 70000 bytes on every run.
        new Random(1).nextBytes(song);
        // Port 0 lets the system choose a free port, which is read back when the url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the song with its exact length and an audio type, so the downloader accepts it
        // and the progress count can reach song.length.
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        // A length of 0 makes HttpServer send a chunked body, here an empty one; only the
        // text/html type matters, because the refusal check expects an unacceptable content-type
        // error.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        runner = new ServiceRunner(ACTIONS);
        // putCache is static, so a map set by an earlier test, such as the blocking one below,
        // would otherwise still be in place.
        AudioCacheService.putCache(CACHE, null);
    }

    @After
    public void tearDown() {
        runner.close();
        server.stop(0);
    }

    /**
     * Starts AudioCacheService the way the screen does, with the song url and CACHE; the same
     * extras serve download, load and delete.
     */
    private void start(String action) {
        runner.app.startService(new Intent(action, null, runner.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_FILENAME, CACHE));
    }

    /**
     * Takes one song through its whole life: a first download into an empty cache, the saving of
     * the map, a simulated restart that reads the map back, a second download answered from the
     * cache, and the delete.
     */
    @Test
    public void downloadIsCachedSavedReloadedAndDeleted() throws Exception {
        // As the screen does once bound: open the default cache file, not there on a first run.
        runner.service(AudioCacheService.class).switchToCache(CACHE, true);
        runner.await(LOADER + "FILE_NOT_FOUND");
        start(AudioCacheService.ACTION_DOWNLOAD);
        // The target path comes from the DOWNLOADING broadcast and is then checked against
        // DOWNLOADED and against the file on disk.
        String path = runner.await(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The first progress broadcast received must already count all 70000 bytes.
        assertEquals(song.length, runner.await(FileDownloader.ACTION_FD_PROGRESS)
                .getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(path, runner.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        runner.await(SAVER + "broadcast.SAVED");
        runner.await(AudioCacheService.BROADCAST_SAVED);
        AudioCacheService cache = runner.service(AudioCacheService.class);
        // The file is placed directly in the service's cache directory.
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        // A CANCEL is not run as a save: the saver's next answer is the save's own.
        runner.app.startService(new Intent(SAVER + "action.CANCEL", null, runner.app, AudioCacheSaver.class));
        runner.app.startService(new Intent(runner.app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, CACHE));
        // Awaiting either outcome and then checking the action shows that the save was answered
        // with SAVED and not with ERROR.
        assertEquals(SAVER + "broadcast.SAVED", runner.await(SAVER + "broadcast.SAVED", SAVER + "broadcast.ERROR").getAction());
        // A request without extras is answered with an error.
        runner.app.startService(new Intent(runner.app, AudioCacheSaver.class));
        runner.await(SAVER + "broadcast.ERROR");

        // The next run of the app: the service and its maps are gone, the saved file is read back.
        runner.close();
        // Cleared again so that the reload has to come from the saved file and not from memory.
        AudioCacheService.putCache(CACHE, null);
        runner = new ServiceRunner(ACTIONS);
        // LOAD_CACHE reads the saved map and reports LOADED; only after that does switchToCache
        // run, and the item must then be stored in the DOWNLOADED state.
        start(AudioCacheService.ACTION_LOAD_CACHE);
        runner.await(LOADER + "LOADED");
        cache = runner.service(AudioCacheService.class);
        cache.switchToCache(CACHE, true);
        assertTrue(cache.isStored(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);

        start(AudioCacheService.ACTION_DOWNLOAD);
        // Downloading a stored url again is answered with ALREADY_IN_CACHE and the same path, and
        // no foreground notification is posted for it.
        assertEquals(path, runner.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // DELETE must remove both the file on disk and the map entry.
        start(AudioCacheService.ACTION_DELETE);
        runner.await(AudioCacheService.BROADCAST_DELETED);
        assertFalse(new File(path).exists());
        assertFalse(cache.isStored(url));
    }

    /**
     * A download started while other.dat is current must be recorded in other.dat, even though the
     * service has switched to CACHE before the download ends.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = runner.service(AudioCacheService.class);
        cache.switchToCache("other.dat", true);
        runner.await(LOADER + "FILE_NOT_FOUND");
        cache.download(url, false, false, null);
        // The screen moves to another cache file before the download ends.
        cache.switchToCache(CACHE, false);
        String path = runner.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The map that is now current stays without the item.
        assertFalse(cache.hasItem(url));

        // A separate map loaded from other.dat shows that the record reached disk with the
        // DOWNLOADED state and the same path.
        AudioCacheMap other = new AudioCacheMap();
        other.load(runner.app, "other.dat", new CancelFlag());
        assertTrue(other.isStored(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(url));
        assertEquals(path, other.getFilePath(url));
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));

        // An update without extras is answered with an error.
        runner.app.startService(new Intent(UPDATER + "action.SET_DOWNLOADED", null, runner.app, AudioCacheUpdater.class));
        runner.await(UPDATER + "broadcast.ERROR");
    }

    /**
     * The save is held inside an overridden AudioCacheMap.save until the saver has been cancelled
     * and destroyed; once released, it must be reported as CANCELLED.
     */
    @Test
    public void saveCancelledAsTheSaverStopsIsReportedCancelled() throws Exception {
        // saving opens once save has been entered; release lets the save continue.
        CountDownLatch saving = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AudioCacheService.putCache(CACHE, new AudioCacheMap() {
            @Override
            public void save(Context context, String fileName, CancelableTask task) throws IOException {
                saving.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is rethrown as the IOException that the signature
                    // allows.
                    throw new IOException(e);
                }
                super.save(context, fileName, task);
            }
        });
        runner.app.startService(new Intent(runner.app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, CACHE));
        // runNextStarted hands the save intent to the saver; the latch then proves the save is
        // under way before the cancel is sent.
        runner.runNextStarted();
        assertTrue(saving.await(10, TimeUnit.SECONDS));
        // The cancel stops the saver, and Android destroys it while the save still runs.
        runner.app.startService(new Intent(SAVER + "action.CANCEL", null, runner.app, AudioCacheSaver.class));
        runner.runNextStarted();
        // The destroy comes before the release, so the save ends after the saver is already gone.
        runner.controller(AudioCacheSaver.class.getName()).destroy();
        release.countDown();
        runner.await(SAVER + "broadcast.CANCELLED");
    }

    @Test
    public void refusedReplyIsAnErrorOfItsItem() throws Exception {
        AudioCacheService cache = runner.service(AudioCacheService.class);
        cache.switchToCache(CACHE, true);
        runner.await(LOADER + "FILE_NOT_FOUND");
        // On a first run, switching to the missing file is also reported as an ERROR whose file
        // extra is empty; it is awaited here, before the page's own error.
        assertEquals("", runner.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        cache.download(url, false, false, null);
        runner.await(AudioCacheService.BROADCAST_DOWNLOADED);

        // page.html is served as text/html, which the cache refuses with the message checked
        // below.
        String page = url.replace("song.mp3", "page.html");
        cache.download(page, false, false, null);
        // a new download starts with an empty bar, not the last one's full bar
        assertEquals(0, shadowOf(cache).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Intent error = runner.await(AudioCacheService.BROADCAST_ERROR);
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("Unacceptable content-type.", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }
}
