package app.device;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import app.lanberex.TrackInfo;

import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.LogReportService;
import com.alvanor.lanberex.MainApplication;

import j5.h0_2;

import java.io.IOException;

import json.JsonBuilder;
import json.JsonUtil;

import n3.n_2;

import app.util2.c_2;

import w3.b_2;

/**
 * Registers this device with the backend. Dispatcher types 2 and 3 route the response and the
 * error to the emitter.
 */
public final class DeviceInfoUploader implements n_2 {
    public final Context context;

    public DeviceInfoUploader(Context context) {
        this.context = context;
    }

    @Override
    public final void a(b_2 emitter) {
        TrackInfo buildDeviceInfo = BackendApi.buildDeviceInfo();
        LocalConfig localConfig = MainApplication.getLocalConfig(this.context);
        // No request is sent unless the device name and the wifi MAC are both non-null and
        // non-empty. Each missing value fails the emitter with its own IOException message.
        if (buildDeviceInfo.title != null) {
            if (!buildDeviceInfo.title.equals("")) {
                String wifiAddr = localConfig.getWifiAddr();
                if (wifiAddr != null && !wifiAddr.equals("")) {
                    // put takes the value first and the JSON key second.
                    JsonBuilder jsonBuilder = new JsonBuilder(false);
                    jsonBuilder.put(SystemProperties.get("ro.product.board"), "board");
                    jsonBuilder.put(localConfig.getBluetoothAddr(), "bluetooth_mac");
                    jsonBuilder.put(buildDeviceInfo.title, "dname");
                    jsonBuilder.put(localConfig.getImei(), "imei");
                    jsonBuilder.put(SystemProperties.get("ro.product.vendor.manufacturer"), "manufacturer");
                    jsonBuilder.put(buildDeviceInfo.albumTitle, "model");
                    jsonBuilder.put(wifiAddr, "wifi_mac");
                    // The emitter is completed later by the dispatchers, not by this method.
                    BackendApi.createApiService().registerDevice(h0_2.c(JsonUtil.toJson(jsonBuilder), c_2.h("application/json"))).f(new ApiCallbackDispatcher(emitter, 2), new ApiCallbackDispatcher(emitter, 3));
                    return;
                }
                emitter.b(new IOException("wifi_mac_addr_empty"));
                return;
            }
        }
        emitter.b(new IOException("dname_empty"));
    }

    /**
     * Hands the log path to LogReportService and returns without waiting for the upload.
     */
    public final void startLogUpload(String str) {
        int i = LogReportService.WHAT_UPLOAD_LOG;
        Context context = this.context;
        Intent intent = new Intent(context, LogReportService.class);
        intent.putExtra("aim", "AimUploadXcrashLog");
        intent.putExtra("logPath", str);
        context.startService(intent);
    }
}
