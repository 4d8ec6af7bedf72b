/*
 * Reacts to a dialog click for a LorlaNorService according to kind, then dismisses the dialog for
 * every kind except 6, which returns and leaves it open. Kinds 0, 1, 2 and 4, as well as unknown
 * values, only dismiss.
 */
package app.pc;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;

import app.jalbevia.LauncherSwitchTask;
import app.jalbevia.SystemUtils;
import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import shell.ShellExecutor;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final LorlaNorService service;

    public DialogClickHandler(LorlaNorService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        Service service = this.service;
        switch (kind) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                LocalConfig localConfig = MainApplication.getLocalConfig(service);
                // Reapplies the width, height and density stored in the local config.
                SystemUtils.applyScreenParams(service, localConfig.getWmWidth(), localConfig.getWmHeight(), localConfig.getWmDensity());
                break;
            case 4:
                break;
            case 5:
                // Resets screen size and density through the shell, then runs LauncherSwitchTask
                // on a new thread so this click callback does not wait for it.
                ShellExecutor.execute("wm size reset && wm density reset");
                new Thread(new LauncherSwitchTask(service, 0)).start();
                break;
            case 6:
                return;
            case 7:
                // Opens the system update settings screen from the service context.
                Intent intent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
                intent.setFlags(268435456);
                service.startActivity(intent);
                break;
        }
        dialogInterface.dismiss();
    }
}
