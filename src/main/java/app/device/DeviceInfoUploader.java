/*
 * Registers the device with the backend when a Single is subscribed. It gathers identity from
 * system properties and LocalConfig into a JSON body, and ApiCallbackDispatcher types 2 and 3 pass
 * the register response or the error to the emitter. A missing device name or Wi-Fi MAC fails at
 * once with an IOException, and no request is sent. startLogUpload is separate: it starts
 * LogReportService to upload a crash log.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import app.lanberex.TrackInfo;

import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.LogReportService;
import com.alvanor.lanberex.MainApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;


public final class DeviceInfoUploader implements SingleOnSubscribe {
    public final Context context;

    public DeviceInfoUploader(Context context) {
        this.context = context;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        TrackInfo deviceInfo = BackendApi.buildDeviceInfo();
        LocalConfig localConfig = MainApplication.getLocalConfig(this.context);
        // The device name is checked before the Wi-Fi MAC, so a device lacking both reports
        // "dname_empty".
        if (deviceInfo.title != null) {
            if (!deviceInfo.title.equals("")) {
                String wifiAddr = localConfig.getWifiAddr();
                if (wifiAddr != null && !wifiAddr.equals("")) {
                    // put takes the JSON key first and the value second.
                    JSONObject jsonBuilder = new JSONObject(false);
                    jsonBuilder.put("board", SystemProperties.get("ro.product.board"));
                    jsonBuilder.put("bluetooth_mac", localConfig.getBluetoothAddr());
                    jsonBuilder.put("dname", deviceInfo.title);
                    jsonBuilder.put("imei", localConfig.getImei());
                    jsonBuilder.put("manufacturer", SystemProperties.get("ro.product.vendor.manufacturer"));
                    jsonBuilder.put("model", deviceInfo.albumTitle);
                    jsonBuilder.put("wifi_mac", wifiAddr);
                    // The JSON string is sent as an application/json body. Success reaches
                    // onSuccess as the register response, and any failure reaches onError
                    // unchanged.
                    BackendApi.createApiService().registerDevice(RequestBody.create(JSON.toJSONString(jsonBuilder), MediaType.parse("application/json"))).subscribe(new ApiCallbackDispatcher(emitter, 2), new ApiCallbackDispatcher(emitter, 3));
                    return;
                }
                emitter.onError(new IOException("wifi_mac_addr_empty"));
                return;
            }
        }
        emitter.onError(new IOException("dname_empty"));
    }

    /**
     * The log path and an "aim" value go to the service as intent extras. Nothing here waits for
     * the upload or reports its result.
     */
    public final void startLogUpload(String logPath) {
        int i = LogReportService.WHAT_UPLOAD_LOG;
        Context context = this.context;
        Intent intent = new Intent(context, LogReportService.class);
        intent.putExtra("aim", "AimUploadXcrashLog");
        intent.putExtra("logPath", logPath);
        context.startService(intent);
    }
}
