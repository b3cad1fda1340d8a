/*
 * Runs DownloadService under Robolectric against a local HTTP server that serves one package file
 * at /apps/demo.apk and answers 404 for any other path. The server records every Range header it
 * sees and stalls the first ranged body after 64 KB until the test opens the gate, so a pause can
 * land mid-transfer. Broadcasts from the service are collected into events. The await helper picks
 * the first event with a given status and clears the list. deliver hands each started intent to
 * the service with a fresh start id.
 */
package com.cyrovio.multithread.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.util.FlowUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An app's package downloaded through DownloadService (as FlowUtils starts it) from a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends ScreensTestBase {
    private HttpServer server;
    private byte[] apk;
    /**
     * Range headers of ranged GETs in arrival order; the server's pool threads add to it while the
     * test thread reads it, hence the copy-on-write list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Opened by the pause test once the pause is delivered, and again in tearDown so a handler
     * still waiting returns instead of sitting out its 20 s timeout.
     */
    private final CountDownLatch gate = new CountDownLatch(1); // holds the first ranged body after 64 KB
    private final List<Bundle> events = new ArrayList<>();
    private ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        apk = Files.readAllBytes(Paths.get(config.getProperty("android_resource_apk"))); // a real package file
        // Port 0 lets the OS pick a free port; appAt reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A pool rather than the default single dispatch thread, so the stalled first body does
        // not block the HEAD probe or the resumed request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getBundleExtra("download_response_data_key"));
            }
        }, new IntentFilter("com.cyrovio.multithread.sdk.service_action"));
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() {
        // Released before stopping the server so a handler parked in gate.await can finish.
        gate.countDown();
        service.destroy();
        server.stop(0);
    }

    private void serve(HttpExchange ex) {
        try {
            // The missing-file test relies on this 404 for /apps/gone.apk.
            if (!ex.getRequestURI().getPath().equals("/apps/demo.apk")) {
                byte[] body = "not found".getBytes("UTF-8");
                ex.sendResponseHeaders(404, body.length);
                ex.getResponseBody().write(body);
                return;
            }
            if ("HEAD".equals(ex.getRequestMethod())) {
                // A length of -1 sends headers with no body, which is all a HEAD needs.
                ex.sendResponseHeaders(200, -1);
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            // "bytes=65536-" gives from = 65536; with no header the whole file is sent from 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                ranges.add(range);
                // For a 1000-byte file and from = 0 this reads "bytes 0-999/1000".
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            }
            // The declared length is always the bytes left from the start offset, including the
            // part written before the stall.
            ex.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            OutputStream out = ex.getResponseBody();
            // Only the first ranged request stalls. It flushes 64 KB so the client can report
            // progress, then waits on the gate, then sends the rest from offset 65536. This
            // assumes the package is larger than 64 KB.
            if (range != null && ranges.size() == 1) {
                out.write(apk, from, 65536);
                out.flush();
                gate.await(20, TimeUnit.SECONDS);
                from += 65536;
            }
            out.write(apk, from, apk.length - from);
        } catch (Exception e) {
            // the client hung up (the size probe reads only the headers)
        } finally {
            // Closes the exchange on every path, including the 404 and HEAD returns.
            ex.close();
        }
    }

    private LocalAppEntity appAt(String pkg, String path) {
        LocalAppEntity entity = new LocalAppEntity(app, pkg, "Demo");
        entity.setDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return entity;
    }

    /** Hands the intent the app passed to startService to the service, as Android would. */
    private void deliver() {
        // Each delivery gets the next start id, 1, 2, 3, matching successive startService calls.
        service.get().onStartCommand(downloadStart(), 0, ++startId);
    }

    /** The first download event with this status, once it came; the events so far are dropped. */
    private Bundle await(final int status) throws Exception {
        final Bundle[] hit = new Bundle[1];
        // Scans the events gathered so far and keeps the earliest one with the status; the
        // overload taking the condition does the waiting.
        await(() -> {
            for (Bundle event : events) if (hit[0] == null && event.getInt("k_download_status") == status) hit[0] = event;
            return hit[0] != null;
        });
        // Clearing drops older events so the next await cannot match one left over from an earlier
        // step.
        events.clear();
        return hit[0];
    }

    @Test
    public void appDownloadPausesAndResumesWithRange() throws Exception {
        LocalAppEntity demo = appAt("com.example.demo", "/apps/demo.apk");
        FlowUtils.startDownload(app, demo);
        deliver();
        Bundle progress = await(2);
        assertEquals("com.example.demo", progress.getString("k_download_key"));
        assertTrue(progress.getInt("k_download_size") > 0);

        FlowUtils.pauseDownload(app, demo);
        deliver();
        // Opening the gate after the pause lets the first body finish or end; the paused size must
        // still fall strictly inside the file.
        gate.countDown();
        int pausedAt = await(1).getInt("k_download_size");
        assertTrue(pausedAt > 0 && pausedAt < apk.length);

        FlowUtils.startDownload(app, demo);
        deliver();
        Bundle done = await(3);
        assertEquals(100, done.getInt("k_download_progress"));
        // Exactly two ranged GETs are expected: one from 0, and a resume starting at or after the
        // paused size.
        assertEquals(2, ranges.size());
        assertEquals("bytes=0-" + (apk.length - 1), ranges.get(0));
        int resumedFrom = Integer.parseInt(ranges.get(1).replaceAll("bytes=(\\d+)-.*", "$1"));
        assertTrue(resumedFrom >= pausedAt && resumedFrom < apk.length);
        // The saved file must equal the served bytes, proving the two ranges were joined without
        // gaps or overlap.
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(done.getString("k_download_savepath"))));
        assertEquals(3, DownloadHelper.getDownloadRecord(app, "com.example.demo").getStatus());
    }

    @Test
    public void missingFileEndsAsFailed() throws Exception {
        FlowUtils.startDownload(app, appAt("com.example.gone", "/apps/gone.apk"));
        deliver();
        Bundle failed = await(5);
        assertEquals("com.example.gone", failed.getString("k_download_key"));
        assertEquals(5, DownloadHelper.getDownloadRecord(app, "com.example.gone").getStatus());
    }
}
