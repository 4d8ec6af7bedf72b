/*
 * Publishes a version on a BackendStandIn, checks for updates through BackendApi and downloads the
 * APK with ApkDownloader into a temp directory. It then repeats the download with a changed MD5
 * and expects it to be refused without leaving a file behind.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backend.BackendStandIn;

import com.alvanor.backendapi.okcaros.model.AppUpdateRes;

import io.reactivex.rxjava3.core.Single;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Version check on the backend stand-in, then the APK download with its MD5 check. */
public class ApkDownloadTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend; BackendApi is pointed at it and its apiService is
        // cleared before any call.
        backend = new BackendStandIn().start();
        BackendApi.baseUrl = backend.baseUrl();
        BackendApi.apiService = null;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void newerVersionIsDownloadedAndAWrongMd5Refused() throws Exception {
        byte[] apk = "apk bytes of version 401700".getBytes(StandardCharsets.UTF_8);
        backend.publishVersion("com.alvanor.lanberex", 401700, apk, true, null);
        // 401631 is below the published 401700, so the backend should report that an update is
        // needed.
        AppUpdateRes res = BackendApi.createApiService().checkVersion(RequestBody.create(
                "{\"pgname\":\"com.alvanor.lanberex\",\"versionCode\":401631}", BackendApi.jsonMediaType)).blockingGet();
        assertTrue(res.needUpdate);
        File dir = Files.createTempDirectory("appupdate").toFile();

        String path = (String) Single.create(new ApkDownloader(res.versionData, dir.getPath())).blockingGet();
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        // The saved file's name starts with the expected MD5 and an underscore.
        assertTrue(new File(path).getName().startsWith(res.versionData.md5 + "_"));

        // An MD5 that the downloaded bytes cannot have.
        res.versionData.md5 = "0123456789abcdef0123456789abcdef";
        try {
            Single.create(new ApkDownloader(res.versionData, dir.getPath())).blockingGet();
            fail("a download whose MD5 does not match was accepted");
        } catch (Exception e) {
            // blockingGet may wrap the failure, so the message is read from the cause when there
            // is one.
            assertEquals("apk md5 check failed", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
        // Only the first download's file is in the directory; the refused download left nothing.
        assertEquals(1, dir.list().length);
    }
}
