/*
 * Runs DeviceInfoUploader under Robolectric against a BackendStandIn. It checks that the reply's
 * name, code and device id agree with what the backend stored, and that the code can be bound.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendStandIn;

import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;
import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;

import io.reactivex.rxjava3.core.Single;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Device registration against the backend stand-in gives the bind code the backend holds. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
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
    public void registrationGivesTheBindCode() {
        Context context = RuntimeEnvironment.getApplication();
        // Fixed system properties give a known device name, which comes back as dname.
        ShadowSystemProperties.override("ro.product.vendor.device", "okbox");
        ShadowSystemProperties.override("ro.product.vendor.model", "OK-1");
        LocalConfig localConfig = MainApplication.getLocalConfig(context);
        // A Wi-Fi address is put into the local config before the upload.
        localConfig.setWifiAddr("02:00:00:00:00:01");

        // blockingGet waits for the upload and throws if it failed.
        DeviceRegisterRes res = (DeviceRegisterRes) Single.create(new DeviceInfoUploader(context)).blockingGet();
        assertEquals("okbox", res.dname);
        assertEquals(res.code, backend.device(res.did).code);
        // The bind code must be accepted for a user name on the backend.
        assertTrue(backend.bindDevice(res.code, "alice"));
    }
}
