/*
 * Reads which component launched this activity, fetches that component's manifest meta-data
 * through PackageManager, and turns a recognized value into a command object posted on
 * MainApplication's shared event bus. Any error during the lookup is logged and swallowed.
 */
package com.alvanor.lanberex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.model.CarModeCommand;
import app.model.OriginSystemCommand;
import app.model.PhoneModeCommand;

import app.util.AppUtils;

import com.alvanor.lanberex.conn.LorlaNorService;

import java.util.Objects;

/**
 * Entry activity reached through aliases. Each launch starts LorlaNorService, posts at most one
 * mode command, then finishes.
 */
public class AliasToolActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started first, so it runs even when the intent carries no usable alias
        // data.
        startService(new Intent(this, LorlaNorService.class));
        Intent intent = getIntent();
        if (intent != null) {
            PackageManager packageManager = getPackageManager();
            try {
                ComponentName comName = intent.getComponent();
                // A missing component throws here and lands in the catch, so no command is posted.
                Objects.requireNonNull(comName);
                // Without GET_META_DATA the returned ActivityInfo carries no metaData bundle.
                ActivityInfo actInfo = packageManager.getActivityInfo(comName, PackageManager.GET_META_DATA);
                if (actInfo.metaData != null) {
                    // The "aim" meta-data of the launching alias selects the mode command
                    String aim = actInfo.metaData.getString("aim");
                    if (aim != null) {
                        // Any other value matches no case and posts nothing.
                        switch (aim) {
                            case "PhoneMode":
                                MainApplication.eventBus.post(new PhoneModeCommand());
                                break;
                            case "CarMode":
                                MainApplication.eventBus.post(new CarModeCommand());
                                break;
                            case "OriginSystem":
                                MainApplication.eventBus.post(new OriginSystemCommand());
                                break;
                        }
                    }
                }
            } catch (Throwable t) {
                AppUtils.logThrowable("AliasToolActivity", t);
            }
        }
        // Reached on every path, including after a logged error.
        finish();
    }
}
