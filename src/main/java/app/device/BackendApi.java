/*
 * Static helpers around the backend. createApiService builds a Retrofit service once and caches it
 * for every caller. toErrorInfo turns any Throwable into an ApiError with a display message.
 * buildDeviceInfo reads the device identity from system properties. The service's client carries
 * basic logging and a 10 s connect timeout. httpClient is a separate client that ApkDownloader
 * creates and uses.
 */
package app.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemProperties;

import app.api.BackendService;
import app.lanberex.TrackInfo;
import app.error.ApiError;
import app.error.ErrorParser;
import app.transform.LoggingCallbacks;
import app.util.AppUtils;

import com.alvanor.lanberex.R;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

import java.net.ConnectException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BackendApi {
    /**
     * Null until the first createApiService call, then reused by every later call.
     */
    public static BackendService apiService = null;
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    /**
     * createApiService never sets this field. It is created by ApkDownloader for downloads.
     */
    public static OkHttpClient httpClient = null;
    /** The backend's base URL (ends in "/"); the system property lanberex.backend.url sets it. */
    public static String baseUrl = System.getProperty("lanberex.backend.url", "https://u.vendor.example/api/");

    /**
     * Turns a Throwable into an ApiError with a display message. For a parsed HttpException body the message
     * is the string resource named after the code with commas replaced by underscores, for example
     * "a,b" looks up "a_b". If no such resource exists, the raw code is the message.
     * (Dots may stay: "device.config.notfound" is a valid resource name.)
     */
    public static ApiError toErrorInfo(Throwable error, Context context) {
        ApiError apiError;
        String message;
        if (error instanceof HttpException) {
            apiError = ErrorParser.parse(((HttpException) error).response().errorBody());
            if (apiError != null) {
                Resources resources = context.getResources();
                message = apiError.code;
                int identifier = resources.getIdentifier(message.replace(",", "_"), "string", context.getPackageName());
                if (identifier != 0) {
                    message = resources.getString(identifier);
                }
            } else {
                // An HttpException whose body does not parse keeps its own message, such as "HTTP
                // 500 ...", and gets the code "unkow.error" below.
                message = error.getMessage();
            }
        } else {
            // A ConnectException, where no connection to the server was made, gets the localized
            // connection_error text. Any other error keeps getMessage(), which may be null.
            message = error instanceof ConnectException ? context.getString(R.string.connection_error) : error.getMessage();
            apiError = null;
        }
        // Every path returns an ApiError. Errors without a parsed body get "unkow.error", and the
        // computed message replaces whatever message the object held.
        if (apiError == null) {
            apiError = new ApiError("unkow.error", message);
        }
        apiError.message = message;
        return apiError;
    }

    public static BackendService createApiService() {
        if (apiService == null) {
            OkHttpClient client;
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new LoggingCallbacks(15));
            // BASIC logs only the request and response lines, not headers or bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.addInterceptor(logging);
            TimeUnit timeUnit = TimeUnit.SECONDS;
            Intrinsics.checkNotNullParameter(timeUnit, "unit");
            // The duration was folded into the compiled call; 10 s is the client's usual value.
            clientBuilder.connectTimeout(10, timeUnit);
            client = clientBuilder.build();
            HttpUrl baseUrl = HttpUrl.get(BackendApi.baseUrl);
            List pathSegments = baseUrl.pathSegments();
            // The base URL has to end with a slash.
            if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
            }
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder().client(client).baseUrl(baseUrl);
            retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create());
            // ErrorParser converts the bodies. It is also the class whose parse reads error bodies
            // in toErrorInfo and ApiCallbackDispatcher.
            retrofitBuilder.addConverterFactory(new ErrorParser());
            Retrofit retrofit = retrofitBuilder.build();
            // The service must be an interface, and neither it nor any interface it extends may
            // declare type parameters. The queue walks superinterfaces breadth first until none
            // remain.
            if (BackendService.class.isInterface()) {
                ArrayDeque arrayDeque = new ArrayDeque(1);
                arrayDeque.add(BackendService.class);
                while (!arrayDeque.isEmpty()) {
                    Class cls = (Class) arrayDeque.removeFirst();
                    if (cls.getTypeParameters().length != 0) {
                        StringBuilder sb = new StringBuilder("Type parameters are unsupported on ");
                        sb.append(cls.getName());
                        if (cls != BackendService.class) {
                            sb.append(" which is an interface of ");
                            sb.append(BackendService.class.getName());
                        }
                        throw new IllegalArgumentException(sb.toString());
                    }
                    Collections.addAll(arrayDeque, cls.getInterfaces());
                }
                // The service is cached only after every check passes, so a failing check throws
                // again on each call.
                apiService = retrofit.create(BackendService.class);
            } else {
                throw new IllegalArgumentException("API declarations must be interfaces.");
            }
        }
        return apiService;
    }

    public static TrackInfo buildDeviceInfo() {
        // TrackInfo fields carry device data here: title is the device name, albumTitle the model,
        // duration the build number and artist the build type.
        TrackInfo deviceInfo = new TrackInfo(1);
        deviceInfo.title = SystemProperties.get("ro.product.vendor.device");
        deviceInfo.albumTitle = SystemProperties.get("ro.product.vendor.model");
        String buildId = SystemProperties.get("ro.build.id");
        int buildNumber;
        // Build number: the part of the build id after the first dot, with the dots removed.
        try {
            // For build id "ABC.12.34" the substring is "12.34" and the result is 1234. An id
            // without a dot uses the whole string. A non-numeric result, an empty property or an
            // overflowing number ends in the catch and gives 0.
            buildNumber = Integer.valueOf(buildId.substring(buildId.indexOf(46) + 1).replace(".", ""));
        } catch (Throwable th) {
            AppUtils.logThrowable("ApiAlvanorOs", th);
            buildNumber = 0;
        }
        deviceInfo.duration = buildNumber;
        String buildType = SystemProperties.get("ro.okcaros.build.type");
        deviceInfo.artist = buildType;
        // SystemProperties.get returns an empty string for an unset property. Both null and empty
        // become "unknow".
        if (buildType == null || buildType.equals("")) {
            deviceInfo.artist = "unknow";
        }
        return deviceInfo;
    }
}
