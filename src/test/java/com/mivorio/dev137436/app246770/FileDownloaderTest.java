/*
 * Runs FileDownloader against a loopback HttpServer whose single handler counts requests and
 * answers any path with a 3 MiB body, typed text/html for .html paths and audio/mpeg otherwise.
 * The body stalls after its first KiB until the release latch opens, which keeps a download
 * running long enough to cancel it. Each download marks text/html as unacceptable and writes to
 * song.mp3 in the app's cache directory; the runner hands back the error, downloading, downloaded
 * and cancelled broadcasts.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Opened by the cancel test, and again in tearDown, so no handler thread is left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Lets the overwrite check prove that no request was made at all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private ServiceRunner runner;
    private File to;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // 3 MiB, of which the first KiB comes at once and the rest once released.
            exchange.sendResponseHeaders(200, 3 << 20);
            try {
                // 3 << 20 is 3145728 bytes; after the first 1024 the handler waits, then writes
                // the remaining 3144704.
                exchange.getResponseBody().write(new byte[1024]);
                exchange.getResponseBody().flush();
                release.await();
                exchange.getResponseBody().write(new byte[(3 << 20) - 1024]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        runner = new ServiceRunner(FileDownloader.ACTION_FD_ERROR, FileDownloader.ACTION_FD_DOWNLOADING,
                FileDownloader.ACTION_FD_DOWNLOADED, FileDownloader.ACTION_FD_CANCELLED);
        // The target file; a download in progress writes beside it to song.mp3.part, as the cancel
        // check shows.
        to = new File(runner.app.getCacheDir(), "song.mp3");
    }

    @After
    public void tearDown() {
        release.countDown();
        runner.close();
        server.stop(0);
    }

    /**
     * Every call marks text/html as unacceptable, so a .html path fails with a content-type error.
     */
    private void download(String url, boolean overwrite) {
        runner.app.startService(new Intent(runner.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Collections.singletonList("text/html"))));
    }

    /**
     * Returns the message of the awaited error broadcast.
     */
    private String error() throws Exception {
        return runner.await(FileDownloader.ACTION_FD_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
    }

    @Test
    public void failuresAreReportedAsErrors() throws Exception {
        // Only the source is given and no target path, so the service answers with the
        // invalid-parameters string.
        runner.app.startService(new Intent(runner.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "/song.mp3"));
        assertEquals(runner.app.getString(R.string.error_invalid_parameters), error());

        // The socket is bound to a free port and closed again, so the download connects to a port
        // with no listener; any error message is accepted.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        download("http://127.0.0.1:" + closedPort + "/song.mp3", true);
        error();

        // The server types .html as text/html, which is on the refused list, so the target must
        // not be created.
        download(base + "/page.html", true);
        assertEquals("Unacceptable content-type.", error());
        assertFalse(to.exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        File part = new File(to.getPath() + ".part");
        download(base + "/song.mp3", true);
        runner.await(FileDownloader.ACTION_FD_DOWNLOADING);
        // Waits until the first KiB has made the .part file appear, so the cancel reaches a
        // download that is running.
        waitWhile(() -> !part.exists());
        // The cancel names the same source as the download.
        runner.app.startService(cancel().putExtra(FileDownloader.EXTRA_FROM_URI, base + "/song.mp3"));
        runner.await(FileDownloader.ACTION_FD_CANCELLED);
        // Releasing the rest of the body lets the worker move on; after that the .part file must
        // vanish and no target be left.
        release.countDown();
        // The worker stops at the end of its chunk.
        waitWhile(part::exists);
        assertFalse(to.exists());
        assertFalse(part.exists());
        // A cancel without extras stops whatever runs, and is reported too.
        runner.app.startService(cancel());
        runner.await(FileDownloader.ACTION_FD_CANCELLED);
    }

    private Intent cancel() {
        return new Intent("com.mivorio.dev137436.app246770.FileDownloader.action.CANCEL", null, runner.app, FileDownloader.class);
    }

    /**
     * Polls every 10 ms while the condition holds and gives up after 10 s without failing; the
     * assertions that follow do the failing.
     */
    private static void waitWhile(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        // A file already at the target with overwrite false is reported as downloaded at its
        // absolute path, its content untouched and the server never asked.
        Files.write(to.toPath(), "old".getBytes());
        download(base + "/song.mp3", false);
        assertEquals(to.getAbsolutePath(), runner.await(FileDownloader.ACTION_FD_DOWNLOADED)
                .getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
        assertEquals(0, requests.get());
    }
}
