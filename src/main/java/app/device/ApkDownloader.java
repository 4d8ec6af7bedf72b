package app.device;

import com.alvanor.backendapi.okcaros.model.AppUpdateRes;

import j5.d0_2;
import j5.f0;

import usbsession.e_2;

import n3.n_2;

import n5.j_2;

import w3.b_2;

/**
 * Downloads versionData.url into downloadDir. ApkDownloadCallback checks the status and the MD5.
 */
public final class ApkDownloader implements n_2 {
    public final AppUpdateRes.VersionData versionData;
    public final String downloadDir;

    public ApkDownloader(AppUpdateRes.VersionData versionData, String str) {
        this.versionData = versionData;
        this.downloadDir = str;
    }

    @Override
    public final void a(b_2 emitter) {
        f0 requestBuilder = new f0();
        requestBuilder.e(this.versionData.url);
        e_2 request = requestBuilder.a();
        // The shared client is created on first use and kept for later downloads. It is separate
        // from the client that createApiService builds.
        if (BackendApi.httpClient == null) {
            BackendApi.httpClient = new d0_2();
        }
        new j_2(BackendApi.httpClient, request, false).d(new ApkDownloadCallback(this, emitter));
    }
}
