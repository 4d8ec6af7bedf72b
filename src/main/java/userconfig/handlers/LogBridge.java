/*
 * Serves three unrelated roles through a single target field whose type depends on the constructor
 * used. As a SingleOnSubscribe it expects a LoginStateFunction and runs the device info upload. As
 * a LogSink it expects a String tag and writes java.util.logging levels to android.util.Log. As a
 * LookupFunction it expects another LookupFunction and wraps that one's result. Each role casts
 * target, so an instance must be built with the object its role needs.
 */
package userconfig.handlers;

import android.util.Log;

import com.alvanor.user.UserConfigActivity;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import app.device.ApiCallbackDispatcher;
import app.device.DeviceInfoUploader;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import logs.LogSink;
import mapping.LookupFunction;
import okhttp3.ConnectionPool;
import app.cloudconfig.tasks.SetupCallback;

public final class LogBridge implements SingleOnSubscribe, LogSink, LookupFunction {

    public final Object target;

    public LogBridge(TimeUnit timeUnit) {
        // OkHttp pool that keeps up to five idle connections alive for five units of the given
        // time.
        this.target = new ConnectionPool(5, 5, timeUnit);
    }

    // The kind selects which container backs this instance.
    public LogBridge(int kind) {
        switch (kind) {
            case 4: {
                this.target = new ConcurrentHashMap<>();
                break;
            }
            case 2: {
                this.target = new LinkedHashSet<>();
                break;
            }
            case 5: {
                this.target = new ThreadLocal();
                break;
            }
            default: {
                // Any kind other than 2, 4 and 5 gets a connection pool with a five-minute
                // keep-alive.
                this.target = new ConnectionPool(5, 5, TimeUnit.MINUTES);
                break;
            }
        }
    }

    public LogBridge(Object consumer) {
        this.target = consumer;
    }

    // Maps java.util.logging levels to android.util.Log priorities.
    public static int toLogPriority(Level level) {
        // Worked values: FINER (400) gives 2, FINE (500) gives 3, INFO (800) gives 4, WARNING
        // (900) gives 5 and SEVERE (1000) gives 6, matching Log.VERBOSE through Log.ERROR.
        int intValue = level.intValue();
        if (intValue < 800) {
            if (intValue < 500) {
                return 2;
            }
            return 3;
        }
        if (intValue < 900) {
            return 4;
        }
        if (intValue < 1000) {
            return 5;
        }
        return 6;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        UserConfigActivity activity = ((LoginStateFunction) this.target).activity;
        DeviceInfoUploader uploader = new DeviceInfoUploader(activity);
        // The upload's success goes to SetupCallback together with this bridge and the outer
        // emitter, and its failure goes to ApiCallbackDispatcher with the same emitter.
        Single.create(uploader).subscribe(new SetupCallback(4, this, emitter), new ApiCallbackDispatcher(emitter, 8));
    }

    @Override
    public final void logThrowable(Level level, String msg, Throwable thr) {
        // Level.OFF means logging is disabled, so it is skipped here, because its value would
        // otherwise map to 6. The text is the message, a newline, then the stack trace.
        if (level != Level.OFF) {
            Log.println(LogBridge.toLogPriority(level), (String) this.target,
                    androidx.activity.result.Strings.builder(msg, "\n").append(Log.getStackTraceString(thr)).toString());
        }
    }

    @Override
    public final void log(Level level, String msg) {
        if (level != Level.OFF) {
            Log.println(LogBridge.toLogPriority(level), (String) this.target, msg);
        }
    }

    @Override
    public final Object lookup(Object entry) {
        Object record = entry;
        // A null result from the inner lookup becomes Optional.empty() rather than null.
        return Optional.ofNullable(((LookupFunction) this.target).lookup(record));
    }
}
