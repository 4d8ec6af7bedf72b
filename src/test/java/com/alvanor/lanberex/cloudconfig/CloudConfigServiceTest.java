/*
 * Drives CloudConfigService's actions against a local BackendStandIn HTTP server and checks what
 * ends up stored on the device and on the server. Each test starts the server, points
 * BackendApi.baseUrl at it and clears the cached apiService with it. An action is fired through
 * onStartCommand with an aim extra, and run waits on the AtomicBoolean the service exposes for
 * that action until it is cleared. The login helper registers and binds a device and records the
 * login in UserInfo, which the logged-in paths depend on.
 */
package com.alvanor.lanberex.cloudconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.device.BackendApi;
import app.lanberex.DataProviderHelper;
import app.lanberex.SettingsRecord;

import backend.BackendStandIn;

import com.alibaba.fastjson.JSON;
import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;
import com.alvanor.backendapi.okcaros.model.DeviceUserLoginRes;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.tool.Tool;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * CloudConfigService against the backend stand-in: the cloud-config sync of a logged-in device;
 * the follow-us links, also after the server was down; the service status as guest and as
 * logged-in device (stored as the server says: not paid).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigServiceTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn().start();
        BackendApi.baseUrl = backend.baseUrl();
        BackendApi.apiService = null;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void configIsUploadedThenANewerServerRecordIsWrittenAndConfirmed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceUserLoginRes login = login(context);
        // The service is only created here; each action is started later through run.
        CloudConfigService service = Robolectric.buildService(CloudConfigService.class).create().get();

        // The first sync uploads the device's config, so the server record then holds both config
        // and localConfig.
        sync(service);
        BackendStandIn.ConfigRecord record = backend.configRecord(login.did);
        assertNotNull(record.config);
        assertNotNull(record.localConfig);
        int localVersion = DataProviderHelper.getConfigRecord(context).version;

        // A server record one version ahead of the local one makes the next sync store it locally
        // and mark the record synced; e.g. local version 3 and a server version of 4 leave version
        // 4 stored.
        backend.putConfigRecord(login.did, record.config, localVersion + 1);
        sync(service);
        assertEquals(localVersion + 1, DataProviderHelper.getConfigRecord(context).version);
        assertTrue(backend.configRecord(login.did).sync);
    }

    @Test
    public void followUsAndServiceStatusAreStoredAndAFailedCallClearsItsFlag() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudConfigService service = Robolectric.buildService(CloudConfigService.class).create().get();
        // With the server down both actions must still finish and clear their flags, which run
        // asserts.
        backend.stop();
        run(service, "ActionSyncFollowUs", service.followUsSyncing);
        run(service, "ActionSyncServiceStatus", service.guestStatusSyncing);

        // A fresh server on a new port, so the base URL and the cached apiService are reset again.
        backend = new BackendStandIn().start();
        BackendApi.baseUrl = backend.baseUrl();
        BackendApi.apiService = null;
        backend.setFollowUs("zh link", "en link");
        run(service, "ActionSyncFollowUs", service.followUsSyncing);
        // The links are kept in the preferences Tool.getEncryptSp returns for public_follow; the
        // English one is read back under ticktokEn.
        assertEquals("en link", Tool.getEncryptSp(context, "public_follow").getString("ticktokEn", null));
        run(service, "ActionSyncServiceStatus", service.guestStatusSyncing);
        // As a guest the status comes from the guest endpoint, called exactly once.
        assertEquals(1, backend.requestCount("service/status/guest"));

        login(context);
        // Once logged in the status goes through the submit endpoint, and the action clears
        // serviceStatusSyncing instead of guestStatusSyncing.
        run(service, "ActionSyncServiceStatus", service.serviceStatusSyncing);
        assertEquals(1, backend.requestCount("service/status/submit"));
        // The stored extraInfo is parsed through a UserInfo: it must name a user and isPro must be
        // false.
        UserInfo stored = new UserInfo(0, "", 0, DataProviderHelper.getUserInfoRecord(context).extraInfo);
        assertFalse(stored.getExtraInfo().user.isEmpty());
        assertFalse(stored.isPro());
    }

    /**
     * Registers a device, binds its code to a user on the server, logs in with the registration
     * reply as the request body, then records uid, token and did as the logged-in state;
     * blockingGet makes each call complete before the next one.
     */
    private DeviceUserLoginRes login(Context context) {
        DeviceRegisterRes reg = BackendApi.createApiService().registerDevice(RequestBody.create(
                "{\"dname\":\"okbox\",\"wifi_mac\":\"02:00:00:00:00:01\"}", BackendApi.jsonMediaType)).blockingGet();
        backend.bindDevice(reg.code, "alice");
        DeviceUserLoginRes login = BackendApi.createApiService().loginDevice(RequestBody.create(
                JSON.toJSONString(reg), BackendApi.jsonMediaType)).blockingGet();
        MainApplication.getUserInfo(context).userLoginStateChange(context, login.uid, login.token, login.did, new SettingsRecord());
        return login;
    }

    private static void sync(CloudConfigService service) throws InterruptedException {
        run(service, "ActionSyncCloudConfig", service.cloudConfigSyncing);
    }

    /** Starts the action and waits until its flag is cleared; fails if it never is. */
    private static void run(CloudConfigService service, String action, AtomicBoolean flag) throws InterruptedException {
        // The aim is the service's class name followed by the action name; flags are 0 and the
        // start id is 1.
        service.onStartCommand(new Intent().putExtra("aim", "com.alvanor.lanberex.CloudConfigService." + action), 0, 1);
        // Polls every 20 ms for up to 10 s, idling the main looper each round so callbacks posted
        // there run; a flag still set at the deadline fails the assertion.
        long end = System.currentTimeMillis() + 10000;
        while (flag.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(flag.get());
    }
}
