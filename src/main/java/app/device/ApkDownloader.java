/*
 * Starts an asynchronous GET of the update's APK URL when a Single is subscribed, and hands the
 * response and the emitter to ApkDownloadCallback, which completes it. The shared client field in
 * BackendApi is created on first use and reused afterwards.
 */
package app.device;

import com.alvanor.backendapi.okcaros.model.AppUpdateRes;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class ApkDownloader implements SingleOnSubscribe {
    public final AppUpdateRes.VersionData versionData;
    public final String downloadDir;

    public ApkDownloader(AppUpdateRes.VersionData versionData, String downloadDir) {
        this.versionData = versionData;
        this.downloadDir = downloadDir;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(this.versionData.url);
        Request request = requestBuilder.build();
        if (BackendApi.httpClient == null) {
            BackendApi.httpClient = new OkHttpClient();
        }
        // enqueue returns at once, and the emitter is completed later from the callback.
        BackendApi.httpClient.newCall(request).enqueue(new ApkDownloadCallback(this, emitter));
    }
}
