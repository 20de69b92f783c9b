/*
 * Runs the OTA package download through OtaAgentPolicy.download() against a local UpdateServer
 * whose 1.0.1 package is replaced by 3158073 seeded random bytes, so the result can be compared
 * byte for byte. setUp commits the demo config and completes one version check, which leaves the
 * package URL, size and MD5 in the main entity's VersionInfo. The tests then edit that object in
 * place to steer each download. Listener records progress and the finished or cancelled outcome,
 * and its latch lets await pump the main looper until one of them fires. The resume test points
 * the URL at its own HttpServer to control how much of each range is served.
 */
package com.selmero.iot_libs.engine.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.SdkTestSupport;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.interact.callback.IDownSimpleListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.UpdateServer;

/**
 * The package download (segments, MD5, rename, report), its cancel and resume, and its failures,
 * through OtaAgentPolicy against the update-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTest {

    private static final String PRODUCT = "1600000001";
    /**
     * 64 KiB: how much of each range the resume test's server sends before it blocks.
     */
    private static final int CHUNK = 64 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;
    private byte[] pkg;
    private File target;

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("server");
        SdkTestSupport.copySample(folder);
        // large enough for several parts
        pkg = new byte[3 * 1024 * 1024 + 12345];
        // A fixed seed gives the same bytes on every run.
        new Random(5).nextBytes(pkg);
        // The sample package is overwritten before the server starts, so the check reports this
        // file's size and MD5.
        Files.write(new File(folder, "products/demo/packages/1.0.1.zip").toPath(), pkg);
        server = SdkTestSupport.startServer(folder);
        target = new File(tmp.getRoot(), "ota/update.zip");
        commitAndCheck();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadFetchesVerifiesRenamesAndReports() throws Exception {
        Listener l = download();
        assertEquals(0, l.failed.size());
        // Success lists the product id, the target equals the package, and the .temp file it was
        // written to is gone after the rename.
        assertEquals(PRODUCT, l.success.get(0));
        assertEquals(100, l.maxPercent);
        assertArrayEquals(pkg, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target + ".temp").exists());
        assertEquals(OtaStatus.DOWNLOAD_FINISHED, OtaStatusMgr.getInstance().getCurStatus());
        // The download result report may reach the server after onFinished, so the server's list
        // is polled for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (server.reports("ota/reportDownResult").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, server.reports("ota/reportDownResult").size());
    }

    @Test
    public void cancelPausesAndResumesWhereItStopped() throws Exception {
        // serves the first CHUNK of each range, then holds the rest until released
        CountDownLatch release = new CountDownLatch(1);
        List<int[]> ranges = new CopyOnWriteArrayList<>();
        AtomicInteger held = new AtomicInteger();
        HttpServer gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/", ex -> {
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(ex.getRequestHeaders().getFirst("Range"));
            // matches() must succeed before group() can read the two numbers.
            m.matches();
            int start = Integer.parseInt(m.group(1));
            // The range is inclusive: bytes=100-199 gives start 100 and len 100.
            int len = Integer.parseInt(m.group(2)) - start + 1;
            ranges.add(new int[] {start, len});
            // Answers 206 with the exact range length as the body length.
            ex.sendResponseHeaders(206, len);
            try (OutputStream out = ex.getResponseBody()) {
                // Before release, a handler writes min(CHUNK, len) bytes, counts itself in held
                // and blocks. After release the count is 0, so first is 0 and the whole range is
                // written at once.
                int first = release.getCount() > 0 ? Math.min(CHUNK, len) : 0;
                out.write(pkg, start, first);
                out.flush();
                held.incrementAndGet();
                release.await(20, TimeUnit.SECONDS);
                out.write(pkg, start + first, len - first);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        gate.start();
        VersionInfo v = DataManager.getInstance().getMainEntity().getVersionInfo();
        // Sends the download to the gate server by editing the main entity's version info in
        // place.
        v.deltaUrl = "http://127.0.0.1:" + gate.getAddress().getPort() + "/pkg";
        try {
            Listener first = new Listener();
            OtaAgentPolicy.download().enqueue(first);
            // Gives the parts 10 seconds to reach the blocked state: every range received is
            // counted in held and the reported progress covers held times CHUNK bytes.
            long end = System.currentTimeMillis() + 10000;
            // every part has its first CHUNK on disk
            while ((held.get() == 0 || held.get() < ranges.size() || first.cur < (long) held.get() * CHUNK)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The cancel comes while the gate still blocks every response. Release then lets the
            // handlers write to a client that has stopped reading, and await returns once onCancel
            // fires.
            assertTrue(OtaAgentPolicy.download().downloadCancel());
            release.countDown();
            await(first);
            assertTrue(first.cancelled);
            assertEquals(OtaStatus.DOWNLOAD_PAUSE, OtaStatusMgr.getInstance().getCurStatus());
            // Number of range requests, and so of parts, in the first run.
            int parts = ranges.size();

            Listener second = download();
            assertEquals(0, second.failed.size());
            assertArrayEquals(pkg, Files.readAllBytes(target.toPath()));
            // each part goes on from the bytes it had, not from its start
            assertEquals(2 * parts, ranges.size());
            // Keys each first-run request by start plus length, one past its last byte. Each
            // resumed request must start at least CHUNK past the first-run request with the same
            // end. For a part 0-1048575, the first run got bytes 0 to 65535, so the resumed start
            // must be 65536 or more. remove makes each end match once; an unmatched end unboxes
            // null and throws.
            Map<Integer, Integer> startByEnd = new java.util.HashMap<>();
            for (int[] r : ranges.subList(0, parts)) {
                startByEnd.put(r[0] + r[1], r[0]);
            }
            for (int[] r : ranges.subList(parts, 2 * parts)) {
                assertTrue(r[0] >= startByEnd.remove(r[0] + r[1]) + CHUNK);
            }
        } finally {
            gate.stop(0);
        }
    }

    @Test
    public void failuresEndWithTheirCodes() throws Exception {
        VersionInfo v = DataManager.getInstance().getMainEntity().getVersionInfo();
        String md5 = v.md5sum;
        // The MD5 is replaced before downloading. The download must then end with code -1 and
        // delete its temp file.
        v.md5sum = "00000000000000000000000000000000";
        assertEquals(-1, (int) download().failed.get(PRODUCT));
        assertFalse(new File(target + ".temp").exists());
        // Restored so the next case fails only for its own reason.
        v.md5sum = md5;

        long size = v.fileSize;
        // Claims a size of 19/20 of the usable space on the target's disk, and the download must
        // refuse with -6; with 100 GB free that is 95 GB.
        v.fileSize = target.getParentFile().getUsableSpace() / 20 * 19;
        assertEquals(-6, (int) download().failed.get(PRODUCT));
        v.fileSize = size;

        // With the server stopped the request fails with -2, and the status manager records
        // DOWNLOAD_FAILED.
        server.stop();
        assertEquals(-2, (int) download().failed.get(PRODUCT));
        assertEquals(OtaStatus.DOWNLOAD_FAILED, OtaStatusMgr.getInstance().getCurStatus());
    }

    private static Listener download() throws Exception {
        Listener l = new Listener();
        OtaAgentPolicy.download().enqueue(l);
        await(l);
        return l;
    }

    private static void await(Listener l) throws Exception {
        // Up to 30 seconds of main-looper pumping for onFinished or onCancel, then an assertion
        // that one of them came.
        SdkTestSupport.waitFor(() -> l.done.getCount() == 0, 30000);
        assertEquals(0, l.done.getCount());
    }

    private void commitAndCheck() throws Exception {
        SdkTestSupport.freshInit(RuntimeEnvironment.getApplication())
                .setMid("download-test-device")
                .setCancelDefaultClientTrigger()
                .setMainProjectConfig(SdkTestSupport.demoConfig("demo_oem", null, null, target,
                        SdkTestSupport.engine("1.0.0")).setMainConfig(true))
                .commit();
        // Only success counts the latch down. A failed check leaves it at 1, and setUp fails after
        // 20 seconds.
        CountDownLatch checked = new CountDownLatch(1);
        OtaAgentPolicy.checkVersion().enqueue(new ICheckVersionCallback() {
            @Override
            public void onCheckSuccess(List<VersionInfo> versionInfos) {
                checked.countDown();
            }

            @Override
            public void onCheckFail(int statusCode) {
            }
        });
        SdkTestSupport.waitFor(() -> checked.getCount() == 0, 20000);
        assertEquals(0, checked.getCount());
    }

    /**
     * Fields are volatile because the test thread reads them while polling.
     */
    static class Listener extends IDownSimpleListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile long cur;
        volatile int maxPercent;
        volatile boolean cancelled;
        volatile List<String> success;
        volatile Map<String, Integer> failed;

        @Override
        public void onDownloadProgress(String extraStr, long cur, long total, int progress) {
            this.cur = cur;
            // maxPercent keeps the highest progress seen, which must reach 100 for a full
            // download.
            maxPercent = Math.max(maxPercent, progress);
        }

        @Override
        public void onFinished(List<String> successList, Map<String, Integer> failedStatusMap) {
            success = successList;
            failed = failedStatusMap;
            done.countDown();
        }

        @Override
        public void onCancel() {
            cancelled = true;
            done.countDown();
        }
    }
}
