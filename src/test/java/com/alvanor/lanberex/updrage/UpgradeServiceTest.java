/*
 * Runs UpgradeService against a local BackendStandIn. setUp starts the backend, points BackendApi
 * at it and creates the service. check sends an UPGRADE_CHECK command and waits for it to finish
 * while pumping the main looper, so dialogs and toasts appear. Tests then inspect the update
 * directory, the latest dialog or toast, PackageInstaller sessions and whether the service stopped
 * itself.
 */
package com.alvanor.lanberex.updrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.Button;

import app.device.BackendApi;

import backend.BackendStandIn;

import com.alvanor.lanberex.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * UPGRADE_CHECK against the backend stand-in: a newer version is downloaded, checked and offered;
 * OK opens an install session; a cached file whose name is not its MD5 is downloaded again; with
 * no newer version nothing is downloaded; a deprecated client gets the notice; clearing empties the
 * directory; a silent check that keeps failing stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {
    private BackendStandIn backend;
    private UpgradeService service;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn().start();
        // BackendApi holds static state, so the base URL is replaced and the cached apiService
        // nulled before the service is created, which keeps a client from an earlier test out.
        BackendApi.baseUrl = backend.baseUrl();
        BackendApi.apiService = null;
        service = Robolectric.buildService(UpgradeService.class).create().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void check(boolean withNotify) throws InterruptedException {
        service.onStartCommand(new Intent().putExtra("aim", "pc.intent.action.UPGRADE_CHECK").putExtra("withNotify", withNotify), 0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds while checkRunning is set, idling the main looper every 20 ms
        // so work posted to it runs; the final idle flushes what the last round posted.
        while (service.checkRunning.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.checkRunning.get());
    }

    /** A real package file: the resource APK the build made (package com.alvanor.lanberex). */
    private static byte[] apkBytes() throws Exception {
        Properties config = new Properties();
        // The test config on the classpath names the built resource APK file under
        // android_resource_apk.
        config.load(UpgradeServiceTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        return Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath());
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        byte[] apk = apkBytes();
        // 401700 is published as a version newer than the running app, unlike 401631 in the next
        // test, which counts as not newer.
        String md5 = backend.publishVersion("com.alvanor.lanberex", 401700, apk, true, null).md5;
        File dir = new File(service.getUpdateDir());
        dir.mkdirs();
        // A cached file whose name claims an MD5 its contents do not have; after the check, only
        // the freshly downloaded file, named with the real MD5, should remain.
        File stale = new File(dir, "0123456789abcdef0123456789abcdef_1.apk");
        Files.write(stale.toPath(), apk);

        check(true);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(md5 + "_"));
        assertArrayEquals(apk, Files.readAllBytes(files[0].toPath()));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((Button) dialog.findViewById(android.R.id.button1)).performClick();
        // Clicking button1, the dialog's positive button, and then idling lets the install step
        // open its PackageInstaller session.
        shadowOf(Looper.getMainLooper()).idle();
        PackageInstaller installer = service.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        assertEquals("com.alvanor.lanberex", installer.getAllSessions().get(0).getAppPackageName());

        // startId 2 follows the 1 used by check; clearing must leave the directory empty.
        service.onStartCommand(new Intent().putExtra("aim", "pc.intent.action.CLEAR_LOCAL_UPDATE_APKS"), 0, 2);
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void noNewerVersionDownloadsNothingAndDeprecatedIsTold() throws Exception {
        backend.publishVersion("com.alvanor.lanberex", 401631, "apk".getBytes(StandardCharsets.UTF_8), true, null);
        check(true);
        assertEquals(service.getString(R.string.noUpdateNeed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(service.getUpdateDir()).listFiles().length);
        assertNull(ShadowDialog.getLatestDialog());

        // With a minimum of 401640, above the 401631 that was not newer, this client counts as
        // deprecated and gets a dialog even with withNotify false, still without downloading
        // anything.
        backend.setMinVersionCode("com.alvanor.lanberex", 401640);
        check(false);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(0, new File(service.getUpdateDir()).listFiles().length);
    }

    /** The silent check after a car session: the backend keeps failing, ten retries, then the service stops. */
    @Test
    public void silentCheckThatKeepsFailingStopsTheService() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Errors RxJava cannot deliver go to this handler; the empty list at the end shows the ten
        // retries finish without any, and reset in finally keeps the handler from reaching other
        // tests.
        RxJavaPlugins.setErrorHandler(uncaught::add);
        try {
            backend.publishVersion("com.alvanor.lanberex", 401700, apkBytes(), true, "0123456789abcdef0123456789abcdef");
            check(false);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(List.of(), uncaught);
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
