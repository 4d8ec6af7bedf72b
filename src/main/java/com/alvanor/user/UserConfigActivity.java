/*
 * In onCreate, init binds activity_user_config to a new UserConfigState, registers a
 * ConfigChangeObserver on the UserInfo from MainApplication, gives each button a
 * ConfigClickListener with its own integer code, and starts a repeating login-state poll;
 * onDestroy removes the observer again. Each resume calls refreshQrCode. When the user is not
 * verified, it runs DeviceInfoUploader on a background scheduler and hands the result to
 * ConfigResultConsumer on the main one. syncLoginState copies UserInfo into viewState and notifies
 * the bound properties by id.
 */
package com.alvanor.user;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;

import base.BaseActivity;
import app.ui.binding.BindingBase;
import app.lanberex.ConfigChangeObserver;
import app.device.BackendApi;
import app.device.DeviceInfoUploader;
import app.ui.FlagHolder;
import app.scheduler.SchedulerInit;
import okhttp3.MediaType;
import app.util.AppUtils;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Scheduler;
import runnables.ViewPostTask;
import app.registry.SchedulerHolder;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;
import com.alvanor.tool.Tool;
import com.alvanor.tool.encrypter.SR;

import userconfig.handlers.ConfigClickListener;
import userconfig.handlers.ConfigResultConsumer;
import userconfig.handlers.LoginStateFunction;
import userconfig.handlers.UserConfigState;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

/**
 * Account screen. It shows a login or config QR code, keeps its view state in step with UserInfo,
 * and starts LorlaNorService.
 */
public class UserConfigActivity extends BaseActivity {
    public UserInfo userInfo;
    public UserConfigState viewState;
    public BindingBase binding; //UI base
    /**
     * Cleared by clearRegistration; nothing in this class sets it.
     */
    public DeviceRegisterRes registerRes;
    public ConfigChangeObserver userObserver;
    public static final int INITIAL_STATE = 0;

    /**
     * destroyed becomes true in onDestroy and is never reset; resumed follows onResume and
     * onPause.
     */
    public boolean destroyed = false;
    public boolean resumed = false;

    /**
     * gpsTestTaps restarts at 0 on every resume; this class never resets safeModeTaps.
     */
    public int safeModeTaps = 0;
    public int gpsTestTaps = 0;

    public int pendingTicks = 0;

    private final SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss");

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        Intent intent = new Intent(this, LorlaNorService.class);
        startService(intent);
    }

    /** Shows the QR code for the current login state, or runs the upload request when not logged in. */
    public final void refreshQrCode() {
        // verified is set from userInfo.isLoginIn() and busy from the pro flag in syncLoginState,
        // so a pro user gets the config URI and others get the SR.y6 string.
        if (viewState.verified) {
            final String qrContent;
            if (viewState.busy) {
                qrContent = buildConfigUri().toString();
            } else {
                final String baseDeviceKey = SR.y6();
                final String promoterId = SystemProperties.get("ro.okcaros.promoter.id");
                // SystemProperties.get returns an empty string for an unset property, so the empty
                // check is what skips the promoter query.
                if (promoterId != null && !promoterId.isEmpty()) {
                    String tmp;
                    try {
                        // URLEncoder escapes the id, so a space becomes +, and the query-only
                        // reference is then resolved against the base string.
                        tmp = URI.create(baseDeviceKey)
                                .resolve("?promoter=" + URLEncoder.encode(promoterId, "UTF-8"))
                                .toString();
                    } catch (UnsupportedEncodingException uee) {
                        tmp = baseDeviceKey;
                    }
                    qrContent = tmp;
                } else {
                    qrContent = baseDeviceKey;
                }
            }
            showQrCode(qrContent);
        } else {
            MediaType mediaType = BackendApi.jsonMediaType;
            final DeviceInfoUploader uploader = new DeviceInfoUploader(UserConfigActivity.this);
            Single registration = Single.create(uploader);
            Single registrationInBackground = registration.subscribeOn(SchedulerHolder.secondaryScheduler);
            Scheduler mainScheduler = SchedulerInit.scheduler;
            // This check runs before subscribe, and Single.create is lazy, so throwing here means
            // the upload never starts.
            if (mainScheduler == null) {
                throw new NullPointerException("scheduler == null");
            }
            // subscribe(onSuccess, onError): consumer 0 gets the upload result and consumer 1 gets
            // the error, both on the main scheduler.
            registrationInBackground.observeOn(mainScheduler)
                    .subscribe(new ConfigResultConsumer(this, 0), new ConfigResultConsumer(this, 1));
        }
    }

    public final void showQrCode(String qrcodeContent) {
        final ImageView erImgView = findViewById(R.id.er_img_view);
        // View.post queues the task on the UI thread, so this can be called from any thread.
        erImgView.post(new ViewPostTask(this, erImgView, 3, qrcodeContent));
    }

    /** Syncs the view state with the user info. */
    public final void syncLoginState() {
        final boolean loginIn = userInfo.isLoginIn();
        // Notifying only on change avoids needless rebinds; the id passed to notifyPropertyChanged
        // selects which bound field refreshes.
        if (viewState.verified != loginIn) {
            viewState.verified = loginIn;
            viewState.notifyPropertyChanged(7);
        }
        if (userInfo.getExtraInfo() != null) {
            if (!viewState.account.contentEquals(userInfo.getExtraInfo().account)) {
                viewState.account = userInfo.getExtraInfo().account;
                viewState.notifyPropertyChanged(1);
            }
            // Example: a pro user whose expireAt is null or unparseable hits the catch, so
            // deadline stays empty and clears the hint; an expiry past the fixed cutoff shows the
            // permanent text instead.
            String deadline = "";
            if (userInfo.getExtraInfo().pro) {
                try {
                    if (Tool.isAfter(userInfo.getExtraInfo().expireAt, "2113-01-01 00:00")) {
                        deadline = getString(R.string.permanent);
                    } else {
                        deadline = userInfo.getExtraInfo().expireAt;
                    }
                } catch (Throwable ignore) {
                    //Do nothing
                }
            } else {
                deadline = getString(R.string.inactivated);
            }
            if (deadline != null && !deadline.equals(viewState.hint)) {
                viewState.hint = deadline;
                viewState.notifyPropertyChanged(5);
            }
            // Unlike the fields above, busy is notified on every call, even when it has not
            // changed.
            viewState.busy = userInfo.getExtraInfo().pro;
            viewState.notifyPropertyChanged(8);
            // A FlagHolder(true) is posted on every sync while the user is pro; nothing is posted
            // for non-pro users.
            if (userInfo.getExtraInfo().pro) {
                MainApplication.eventBus.post(new FlagHolder(true));
            }
        }
    }

    /** Binds the UI. */
    public final void init() {
        // Binding and viewState come first, because the click wiring reads binding fields and
        // syncLoginState notifies viewState, which must already be bound.
        binding = (BindingBase) DataBindingUtil.setContentView(this, R.layout.activity_user_config);
        viewState = new UserConfigState();
        binding.bindData(viewState);
        userInfo = MainApplication.getUserInfo(this);
        userObserver = new ConfigChangeObserver(this);
        userInfo.addObserver(userObserver);
        //Allow certain element to be interacted with its click action
        binding.getRoot().findViewById(R.id.back_btn).setOnClickListener(new ConfigClickListener(this, 2));
        // Every button shares one listener class; the integer code alone selects the action.
        binding.retryButton.setOnClickListener(new ConfigClickListener(this, 3));
        binding.exitLoginBtn.setOnClickListener(new ConfigClickListener(this, 4));
        binding.activateButton.setOnClickListener(new ConfigClickListener(this, 5));
        //set ui style
        binding.checkUpdateBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        binding.checkUpdateBtn.getPaint().setAntiAlias(true);
        // The label is the update-check string followed by a fixed version text.
        String versionText = getString(R.string.updateCheck) + " V1.40.401631";
        binding.checkUpdateBtn.setText(versionText);
        binding.checkUpdateBtn.setOnClickListener(new ConfigClickListener(this, 6));
        binding.safeModeBtn.setOnClickListener(new ConfigClickListener(this, 7));
        binding.gpsTestBtn.setOnClickListener(new ConfigClickListener(this, 8));
        binding.navigateToConfig.setOnClickListener(new ConfigClickListener(this, 9));
        ((ImageView) binding.header.firstIcon).setOnClickListener(new ConfigClickListener(this, 0));

        // Runs once now, so the bound views start from the current UserInfo instead of the
        // defaults.
        syncLoginState();

        Observable<Long> timer = Observable.timer(4L, TimeUnit.SECONDS, SchedulerHolder.primaryScheduler);
        Observable firstStep = timer.flatMapSingle(new LoginStateFunction(this, 3));
        Observable secondStep = firstStep.flatMapSingle(new LoginStateFunction(this, 2));
        Observable thirdStep = secondStep.map(new LoginStateFunction(this, 1));
        LoginStateFunction lastStep = new LoginStateFunction(this, 0);

        // Observable.timer emits once after 4 seconds, and ignoreElements keeps only completion.
        // After each pass, repeatUntil asks LoginStateFunction 0; on false it resubscribes and
        // restarts the timer, so passes run at least 4 seconds apart until it answers true.
        Completable queryInfo = thirdStep.ignoreElements().repeatUntil(lastStep);

        Consumer<Throwable> onError = th -> AppUtils.logThrowable("UserConfigActivity", th);
        Action onComplete = () -> { };
        // An error in any step ends the repeat for good and is only logged; no retry follows.
        queryInfo.subscribe(onComplete, onError);

        ((ImageView) binding.header.secondIcon).setOnClickListener(new ConfigClickListener(this, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Drops the observer added in init, so later UserInfo changes no longer reach this
        // activity.
        userInfo.deleteObserver(userObserver);
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        final Intent currentIntent = getIntent();
        if (currentIntent != null) {
            final boolean fAp = currentIntent.getBooleanExtra("fAp", false);
            // The rfa aim is sent on leaving only when the activity was launched with the boolean
            // extra fAp set and the user is not pro or UserInfo is missing.
            if (fAp && (userInfo == null || !userInfo.isPro())) {
                LorlaNorService.sendAim(getApplicationContext(), "rfa");
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        gpsTestTaps = 0;
        resumed = true;
        // Runs on every resume, so a user who is not verified triggers a fresh upload request each
        // time the screen returns.
        refreshQrCode();
        int PcAndroidTransport = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
        Intent cloudConfigIntent = new Intent(this, CloudConfigService.class);
        cloudConfigIntent.putExtra("aim", "com.alvanor.lanberex.CloudConfigService.ActionSyncFollowUs");
        // startService delivers the aim to the service on each resume, even when the service is
        // already running.
        startService(cloudConfigIntent);
    }

    /** Drops the stored registration; SetupCallback calls it when the server now gives another bind code. */
    public final void clearRegistration() {
        registerRes = null;
    }

    public final Uri buildConfigUri() {
        final UserInfo uInfo = MainApplication.getUserInfo(this);
        // Example: with no extra info and did 42, the query ends with did=42&serviceId=-1.
        long serviceId = -1L;
        if (uInfo.getExtraInfo() != null) {
            serviceId = uInfo.getExtraInfo().serviceId;
        }
        final long did = uInfo.getDid();
        return Uri.parse("https://portal.example/pages/device-manage/config/index?did=" + did + "&serviceId=" + serviceId);
    }
}
