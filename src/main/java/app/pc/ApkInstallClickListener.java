/*
 * Handles a dialog click in one of two ways, chosen by kind. Kind 0 runs a PendingAction unless it
 * is already done. Any other kind installs the APK at the path held in payload and then dismisses
 * the dialog. Before installing, the USB mode is set to 0 when the device value reads 2. The
 * install is then either handed to another package's intent service or done by streaming the APK
 * bytes into a PackageInstaller session and committing it. The service field is read only on the
 * install path, where it must be an UpgradeService.
 */
package app.pc;

import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import actions.PendingAction;
import app.jalbevia.SystemUtils;
import app.util.AppUtils;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.updrage.UpgradeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ApkInstallClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Either a PendingAction (kind 0) or an APK file path String (any other kind); the casts in
     * onClick throw ClassCastException if this does not match kind.
     */
    public final Object payload;
    public final Service service;

    public ApkInstallClickListener(Service service, Object payload, int kind) {
        this.kind = kind;
        this.service = service;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                PendingAction pendingAction = (PendingAction) payload;
                if (!pendingAction.isDone()) {
                    pendingAction.run();
                }
                // Kind 0 returns here without dismissing the dialog, unlike the install path.
                return;
            default:
                UpgradeService upgradeService = (UpgradeService) this.service;
                String apkPath = (String) payload;
                int idleState = UpgradeService.idleState;
                // When readDeviceValue reports 2, USB mode is switched to 0 before any install
                // step runs.
                if (SystemUtils.readDeviceValue() == 2) {
                    SystemUtils.setUsbMode(0,upgradeService);
                }
                // On this branch the install is delegated: the intent names its target package
                // explicitly and carries the APK path, and no PackageInstaller session is created.
                if (MainApplication.isLineageNotAboveOne()) {
                    Intent intent = new Intent("com.alvanor.setupwizard.OkSetupIntentService");
                    intent.putExtra("aim", "com.alvanor.setupwizard.INSTALL_LANBEREX_UPDATE");
                    intent.putExtra("apkPath", apkPath);
                    intent.setPackage("com.alvanor.setupwizard");
                    upgradeService.startService(intent);
                } else {
                    PackageInstaller packageInstaller = upgradeService.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
                    
                    // Parsing the archive supplies the package name; if the file cannot be parsed,
                    // packageName stays null and the install is skipped without any log, though
                    // the dialog is still dismissed.
                    PackageInfo packageArchiveInfo = upgradeService.getPackageManager().getPackageArchiveInfo(apkPath, 0);
                    String packageName = packageArchiveInfo != null ? packageArchiveInfo.packageName : null;
                    if (packageName != null) {
                        sessionParams.setAppPackageName(packageName);
                        // Downgrade is requested so an APK whose version is lower than the
                        // installed one can still be accepted.
                        sessionParams.setRequestDowngrade(true);
                        // Declared outside the try so the catch block can abandon the session and
                        // close whichever stream is still open.
                        PackageInstaller.Session installSession = null;
                        OutputStream output = null;
                        InputStream inputStream = null;
                        try {
                            int sessionId = packageInstaller.createSession(sessionParams);
                            installSession = packageInstaller.openSession(sessionId);
                            // A length of -1 tells the session the size is unknown; the APK is
                            // written as one entry named after the package, starting at offset 0.
                            output = installSession.openWrite(packageName, 0L, -1L);
                            InputStream apkInput = Files.newInputStream(Paths.get(apkPath));
                            inputStream = apkInput;
                            // Copies in 10240-byte chunks; a 25000-byte APK takes reads of 10240,
                            // 10240 and 4480 bytes before read returns -1.
                            byte[] buffer = new byte[10240];
                            while (true) {
                                int read = apkInput.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                            // fsync comes before close so the written bytes are persisted into the
                            // session before it is committed.
                            installSession.fsync(output);
                            output.close();
                            // Nulling each stream after closing it keeps the cleanup in the catch
                            // from closing it a second time.
                            output = null;
                            apkInput.close();
                            inputStream = null;
                            Intent addedIntent = new Intent("android.intent.action.PACKAGE_ADDED");
                            // The commit result arrives as a PACKAGE_ADDED broadcast. Using
                            // sessionId as the request code gives each session its own
                            // PendingIntent, and FLAG_UPDATE_CURRENT replaces it if the same id
                            // repeats.
                            installSession.commit(
                                    PendingIntent.getBroadcast(upgradeService, sessionId, addedIntent,
                                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                            installSession.close();
                            AppUtils.logDebug("AT08041206", "Silent Install Done");
                        } catch (Throwable error) {
                            try {
                                AppUtils.logThrowable("AT08041206", error);
                                if (installSession != null) {
                                    installSession.abandon();
                                }
                            } finally {
                                if (output != null) {
                                    try {
                                        output.close();
                                    } catch (IOException e) {
                                        AppUtils.logThrowableWithTag(e, "AT08041206");
                                    }
                                }
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        AppUtils.logThrowableWithTag(e, "AT08041206");
                                    }
                                }
                            }
                        }
                    }
                }
                dialogInterface.dismiss();
                return;
        }
    }
}
