/*
 * Turns a server AppUpdateRes into a Single of an APK path, where "" means there is nothing to
 * install, which UpdateCheckHandler then checks. A deprecated response always posts a notice
 * dialog, separate from the branch taken next. No update or an unofficial build yields "".
 * Otherwise the updates directory is scanned. Files whose name prefix does not match their MD5,
 * that cannot be parsed as packages, or that lose to a higher version are deleted. A cached APK is
 * reused when its version code is at least the server's; otherwise a download Single is built.
 */
package app.update;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.device.ApkDownloader;
import app.device.BackendApi;
import app.util.AppUtils;

import com.alvanor.lanberex.R;
import com.alvanor.lanberex.updrage.UpgradeService;
import com.alvanor.backendapi.okcaros.model.AppUpdateRes;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

import okhttp3.MediaType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import usbsession.UsbNdkTool;


/**
 * First stage of the update flow: given the server response, decide what to do.
 * Shows a notice dialog on the main looper if {@code deprecated}. If no update is needed,
 * optionally toasts "no update". Otherwise reuses a previously downloaded APK in the updates dir
 * (file name prefixed with its MD5 and a high enough version code) or downloads a new one.
 */
public final class UpdateResponseHandler implements Function {
    public final UpgradeService service;
    /**
     * In this class, withNotify only controls the "no update needed" toast.
     */
    public final boolean withNotify;

    @Override
    public final Object apply(Object value) {
        Object result;
        AppUpdateRes appUpdateRes = (AppUpdateRes) value;
        if (appUpdateRes.deprecated) {
            String title = service.getString(R.string.foundNewVersion);
            String message = service.getString(R.string.newVersionDeprecatedTip);
            // Posting to a main-looper Handler keeps the dialog on the main thread, whatever
            // thread apply runs on.
            new Handler(Looper.getMainLooper()).post(new ShowUpdateDialogTask(service, title, message));
        }
        if (!appUpdateRes.needUpdate) {
            if (this.withNotify) {
                UsbNdkTool toast = new UsbNdkTool(service, 1);
                toast.duration = 5000L;
                toast.showToast(service.getString(R.string.noUpdateNeed));
            }
            result = Single.just("");
        } else if (!appUpdateRes.official) {
            UsbNdkTool toast = new UsbNdkTool(service, 1);
            toast.duration = 10000L;
            toast.showToast(service.getString(R.string.newVersionUnOfficialTip));
            // Unlike the no-update toast, this 10-second toast is shown regardless of withNotify.
            result = Single.just("");
        } else {
            AppUpdateRes.VersionData data = appUpdateRes.versionData;
            int versionCode = data.versionCode;
            File updateDir = new File(service.getUpdateDir());
            // listFiles can still return null, for example on an I/O error, which is why the null
            // check below is kept.
            if (!updateDir.exists()) {
                updateDir.mkdirs();
            }
            File[] listFiles = updateDir.listFiles();
            int bestVersionCode = 0;
            File bestApk = null;
            if (listFiles != null) {
                PackageManager packageManager = service.getPackageManager();
                for (File candidate : listFiles) {
                    String absolutePath = candidate.getAbsolutePath();
                    // Any file without a .apk ending or an underscore is deleted in the else
                    // branch, so only named, checked APKs can be chosen.
                    if (absolutePath.endsWith(".apk") && absolutePath.indexOf("_") != -1) {
                        // The part of the name before '_' must equal the MD5 of the file content.
                        try {
                            // For a file named 9f3c_release.apk the expected hash is 9f3c. Both
                            // sides are lower-cased, so the comparison ignores case.
                            String expected = candidate.getName().split("_")[0];
                            String actual = AppUtils.md5Hex(new FileInputStream(absolutePath));
                            if (!expected.toLowerCase().contentEquals(actual.toLowerCase())) {
                                candidate.delete();
                                continue;
                            }
                        } catch (FileNotFoundException e) {
                            candidate.delete();
                            continue;
                        } catch (IOException e) {
                            candidate.delete();
                            continue;
                        }
                        try {
                            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(absolutePath, 0);
                            // A null result means the file could not be read as a package, so it
                            // is deleted. Because the test is >=, among equal version codes the
                            // file listed later wins.
                            if (packageArchiveInfo != null && packageArchiveInfo.versionCode >= bestVersionCode) {
                                bestVersionCode = packageArchiveInfo.versionCode;
                                bestApk = candidate;
                                continue;
                            }
                            candidate.delete();
                        } catch (Exception e) {
                            candidate.delete();
                        }
                    } else {
                        candidate.delete();
                    }
                }
            }
            String cachedPath = null;
            if (bestApk != null) {
                // The server's versionCode is the minimum. A cached APK at 41 against a server 42
                // is deleted and a fresh download is used.
                if (bestVersionCode >= versionCode) {
                    cachedPath = bestApk.getAbsolutePath();
                } else {
                    bestApk.delete();
                }
            }
            if (cachedPath != null) {
                result = Single.just(cachedPath);
            } else {
                String dir = service.getUpdateDir();
                MediaType mediaType = BackendApi.jsonMediaType;
                ApkDownloader downloader = new ApkDownloader(data, dir);
                // With Single.create, the download runs only when the returned Single is
                // subscribed, not when apply returns.
                result = Single.create(downloader);
            }
        }
        return result;
    }

    public UpdateResponseHandler(UpgradeService service, boolean withNotify) {
        this.service = service;
        this.withNotify = withNotify;
    }
}
