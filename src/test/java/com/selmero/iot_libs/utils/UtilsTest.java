package com.selmero.iot_libs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.SDKConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // MD5 of "abc"
    private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";

    /** A finished download is kept only when its MD5 matches the server's, in either letter case. */
    @Test
    public void validateFileComparesMd5() throws Exception {
        File f = tmp.newFile("update.zip");
        Files.write(f.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertTrue(FileUtil.validateFile(f.getPath(), ABC_MD5));
        // The expected MD5 may come in upper case and must still match the lower-case hex of the
        // file.
        assertTrue(FileUtil.validateFile(f.getPath(), ABC_MD5.toUpperCase()));
        // A hash of the right length that does not match is refused.
        assertFalse(FileUtil.validateFile(f.getPath(), "00000000000000000000000000000000"));
        // A file that does not exist gives false rather than an exception.
        assertFalse(FileUtil.validateFile(new File(tmp.getRoot(), "missing.zip").getPath(), ABC_MD5));
    }

    /** The install takes the update_engine path only for a package holding payload.bin. */
    @Test
    public void isSelmeRoDetectsAbPackage() throws Exception {
        assertTrue(FileUtil.isSelmeRo(zip("ab.zip", "payload.bin")));
        // A recovery package holds only the updater script and no payload.bin, so it is not taken
        // for an A/B one.
        assertFalse(FileUtil.isSelmeRo(zip("recovery.zip", "META-INF/com/google/android/updater-script")));
    }

    /** Silent APK installs and the A/B switch read a shell command's exit code and output. */
    @Test
    public void shellExecutorRunsCommand() {
        // The output streams are kept apart: "out" goes to successMsg, "err" to errorMsg, and the
        // exit code 3 to result.
        ShellExecutor.CommandResult r = ShellExecutor.execCommand("echo out; echo err 1>&2; exit 3");
        assertEquals(3, r.result);
        assertEquals("out", r.successMsg);
        assertEquals("err", r.errorMsg);
    }

    /** Without the trust store asset there is no SSL context, and the requests go on plain. */
    @Test
    public void noSslContextWithoutTrustStore() throws Exception {
        OtaAgentPolicy.sCx = RuntimeEnvironment.getApplication();
        assertNull(SslUtils.getSslContext(new String(SDKConfig.ABUP_KEY), "abup.bks"));
    }

    /**
     * Writes a zip with one entry of the given name holding a single byte, and returns the zip's
     * path.
     */
    private String zip(String name, String entry) throws Exception {
        File f = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(1);
            out.closeEntry();
        }
        return f.getPath();
    }
}
