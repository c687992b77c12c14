/*
 * An end-to-end test of VersionManager.UpdateApp against a local HTTP server from the JDK's
 * com.sun.net.httpserver. A path the server does not serve must start no install. A served
 * 5000-byte body must then bring progress to 1.0 and start an install whose content URI reads back
 * the same bytes.
 */
package com.lansanor.versionmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.calnotor.arflyfight.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private static final String AUTHORITIES = "com.Calnotor.MultiPlayer.fileprovider";

    /** Waits until the update task started before it has run. */
    private static void awaitUpdate() throws InterruptedException {
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so a countdown queued now
        // runs only after an update task queued on it earlier; this relies on the update having
        // gone to that executor.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    @Test
    public void updateDownloadsTheApkAndStartsItsInstallOnlyWhenTheDownloadSucceeds() throws Exception {
        // Launched before VersionManager is first loaded, which takes Unity's activity then.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The bytes repeat 0 to 255, so a dropped or shifted chunk shows up in the final compare.
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++)
            apk[i] = (byte) i;
        // Port 0 lets the OS pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            // Sending the exact length gives the download a known content length.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // With no handler for this path, the server answers 404, so the download fails before
            // anything is written and no activity is started.
            VersionManager.UpdateApp(base + "/missing.apk", AUTHORITIES);
            awaitUpdate();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            VersionManager.UpdateApp(base + "/game.apk", AUTHORITIES);
            awaitUpdate();
        } finally {
            server.stop(0);
        }
        // The compare is exact, with a delta of 0, so progress must end at exactly 1.0.
        assertEquals(1.0f, VersionManager.UpdateProcessing(), 0.0f);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(AUTHORITIES, uri.getAuthority());
        // Reading through the content resolver checks that the FileProvider authority maps the URI
        // to the downloaded file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }
}
