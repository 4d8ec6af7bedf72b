/*
 * Log target that sends entries to a remote log service. The constructor initializes the SDK,
 * stores a producer client in SlsClientHolder and prepares a formatter; shouldLog filters by the
 * application's debug mode; log forwards to that formatter, first writing a device-model line when
 * the first entry of ERROR priority or higher arrives.
 */
package app.sls;

import android.content.Context;

import app.logger.FormatOptions;

import com.aliyun.sls.android.core.SLSAndroid;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.alvanor.lanberex.MainApplication;

import app.transform.LoggingCallbacks;
import app.lanberex.AppCallback;
import app.util.AppUtils;

import app.logger.LogTarget;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SlsLogSink implements LogTarget {
    /**
     * 是否已经输出过设备信息
     */
    public boolean deviceInfoLogged = false;
    /**
     * Kept for shouldLog, which reads its level policy, and for log, which reads the product
     * model.
     */
    public final CloudCredentials settings;
    public final SlsLogFormatter formatter;


    /**
     * 阿里云SLS (Simple Log Service) 的日志同步
     *
     * @param context  用于构造实际发送数据的client.
     * @param settings 生成client所需要的参数
     */
    public SlsLogSink(Context context, CloudCredentials settings) {
        Credentials createdSettings = new Credentials();
        createdSettings.instanceId = settings.instanceId;
        createdSettings.endpoint = "https://cn-shenzhen.log.aliyuncs.com";
        createdSettings.project = settings.project;
        createdSettings.accessKeyId = settings.accessKeyId;
        createdSettings.accessKeySecret = settings.accessKeySecret;
        SLSAndroid.initialize(context, createdSettings, credentials -> { });

        // If building the config or client throws LogProducerException, the holder is cleared to
        // null, so the formatter drops entries instead of failing.
        try {
            LogProducerConfig config = new LogProducerConfig(context,
                    "https://cn-shenzhen.log.aliyuncs.com",
                    settings.project,
                    settings.logstore, settings.accessKeyId, settings.accessKeySecret);
            //noinspection resource
            SlsClientHolder.logClient = new LogProducerClient(config, new LoggingCallbacks(16));
        } catch (LogProducerException e) {
            SlsClientHolder.logClient = null;
        }

        this.settings = settings;
        String lineSeparator = SlsLogFormatter.LINE_SEPARATOR;
        FormatOptions options = new FormatOptions();
        options.source = settings.source;
        options.tag = "ZenmeRen_401631";
        // The options object is new, so these checks supply a Date and a UK-locale pattern with
        // millisecond precision, producing times like "yyyy.MM.dd HH:mm:ss.SSS".
        if ((Date) options.date == null) {
            options.date = new Date();
        }
        if ((SimpleDateFormat) options.dateFormat == null) {
            options.dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.UK);
        }
        this.formatter = new SlsLogFormatter(options);
    }


    /**
     * 调试模式下从 DEBUG 级别开始输出, 否则从 INFO 级别开始
     */
    @Override
    public final boolean shouldLog(int priority) {
        AppCallback logPolicy = (AppCallback) this.settings.logLevelPolicy;
        int kind = logPolicy.kind;
        MainApplication application = logPolicy.application;
        boolean debug;
        // Both branches call isDebugMode, so kind does not change the result.
        switch (kind) {
            case 0:
                debug = application.isDebugMode();
                break;
            default:
                debug = application.isDebugMode();
                break;
        }
        // Priority 3 passes only in debug mode; 4 and above always pass, and 2 never does.
        return debug ? priority >= 3 : priority > 3;
    }

    @Override
    public final void log(int priority, String tag, String message) {
        // The flag limits the device line to once per sink, written before the triggering entry
        // itself, which is forwarded right after.
        if (!deviceInfoLogged && priority >= 6) {
            deviceInfoLogged = true;
            AppUtils.logWarn("DeviceInfo", "ProductModel:" + settings.productModel);
        }
        formatter.log(priority, tag, message);
    }
}
