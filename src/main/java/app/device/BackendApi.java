package app.device;

import android.content.res.Resources;
import android.os.SystemProperties;

import app.api.BackendService;
import app.lanberex.TrackInfo;
import app.error.ApiError;
import app.error.ErrorParser;
import app.transform.CacheConfig;
import app.util.AppUtils;

import com.alvanor.lanberex.R;
import com.alvanor.user.UserConfigActivity;

import f6.a1_2;
import f6.b1_2;
import f6.g0_2;
import f6.g_2;
import f6.o_2;
import f6.t_2;
import f6.u0_2;
import f6.u_2;

import app.core.i_2;

import j5.c0_2;
import j5.d0_2;
import j5.v_2;
import j5.w_2;
import j5.y_2;

import app.util2.c_2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public abstract class BackendApi {
    public static BackendService apiService = null;
    public static final y_2 jsonMediaType = c_2.m("application/json; charset=utf-8");
    public static d0_2 httpClient = null;

    /**
     * Turns a Throwable into an ApiError with a display message. For a parsed u_2 body the message
     * is the string resource named after the code with commas replaced by underscores, for example
     * "a,b" looks up "a_b". If no such resource exists, the raw code is the message.
     */
    public static ApiError toErrorInfo(Throwable th, UserConfigActivity userConfigActivity) {
        ApiError apiError;
        String str;
        if (th instanceof u_2) {
            apiError = ErrorParser.parse(((u_2) th).a.c);
            if (apiError != null) {
                Resources resources = userConfigActivity.getResources();
                str = apiError.code;
                int identifier = resources.getIdentifier(str.replace(",", "_"), "string", userConfigActivity.getPackageName());
                if (identifier != 0) {
                    str = resources.getString(identifier);
                }
            } else {
                str = th.getMessage();
            }
        } else {
            str = th instanceof ConnectException ? userConfigActivity.getString(R.string.connection_error) : th.getMessage();
            apiError = null;
        }
        // Errors without a parsed body get the code "unkow.error".
        if (apiError == null) {
            apiError = new ApiError("unkow.error", str);
        }
        // The message is always replaced, even on an error that was parsed from the body.
        apiError.message = str;
        return apiError;
    }

    /**
     * Built once and cached in apiService. Every later call returns the same proxy.
     */
    public static BackendService createApiService() {
        if (apiService == null) {
            d0_2 client;
            v5.a_2 cache = new v5.a_2(new CacheConfig(15));
            cache.b = 2;
            c0_2 clientBuilder = new c0_2();
            clientBuilder.c.add(cache);
            TimeUnit timeUnit = TimeUnit.SECONDS;
            p4.u_2.m(timeUnit, "unit");
            clientBuilder.r = k5.b_2.b(timeUnit);
            client = new d0_2(clientBuilder);
            u0_2 platform = u0_2.c;
            ArrayList converterFactories = new ArrayList();
            ArrayList callAdapterFactories = new ArrayList();
            v_2 urlBuilder = new v_2();
            urlBuilder.c(null, "https://u.vendor.example/api/");
            w_2 baseUrl = urlBuilder.a();
            List pathSegments = baseUrl.f;
            // The base URL has to end with a slash.
            if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
            }
            callAdapterFactories.add(new i_2());
            converterFactories.add(new ErrorParser());
            Executor executor = platform.a();
            ArrayList allCallAdapterFactories = new ArrayList(callAdapterFactories);
            t_2 defaultCallAdapterFactory = new t_2(executor);
            allCallAdapterFactories.addAll(platform.a ? Arrays.asList(new f6.i_2[]{o_2.a, defaultCallAdapterFactory}) : Collections.singletonList(defaultCallAdapterFactory));
            // The capacity is exactly what is added below: the built-in converters, ErrorParser,
            // and one platform converter when platform.a is set. That gives 2 or 3.
            ArrayList allConverterFactories = new ArrayList(converterFactories.size() + 1 + (platform.a ? 1 : 0));
            g_2 builtInConverters = new g_2();
            builtInConverters.a = true;
            allConverterFactories.add(builtInConverters);
            allConverterFactories.addAll(converterFactories);
            allConverterFactories.addAll(platform.a ? Collections.singletonList(g0_2.a) : Collections.emptyList());
            b1_2 retrofit = new b1_2(client, baseUrl, Collections.unmodifiableList(allConverterFactories), Collections.unmodifiableList(allCallAdapterFactories), executor, false);
            // java.lang.reflect.Proxy can only implement interfaces. The loop walks every
            // superinterface breadth-first and rejects any that declares type parameters.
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
                // When f is set, every non-static method is resolved up front. Default methods are
                // skipped when platform.a is set.
                if (retrofit.f) {
                    u0_2 currentPlatform = u0_2.c;
                    Method[] declaredMethods = BackendService.class.getDeclaredMethods();
                    int length = declaredMethods.length;
                    int i2 = 0;
                    while (i2 < length) {
                        Method method = declaredMethods[i2];
                        if (!currentPlatform.a || !method.isDefault()) {
                            if (!Modifier.isStatic(method.getModifiers())) {
                                retrofit.b(method);
                            }
                        }
                        i2++;
                    }
                }
                apiService = (BackendService) Proxy.newProxyInstance(BackendService.class.getClassLoader(), new Class[]{BackendService.class}, new a1_2(retrofit));
            } else {
                throw new IllegalArgumentException("API declarations must be interfaces.");
            }
        }
        return apiService;
    }

    /**
     * Fills title with the vendor device, albumTitle with the model, duration with the build
     * number and artist with the build type.
     */
    public static TrackInfo buildDeviceInfo() {
        TrackInfo trackInfo = new TrackInfo(1);
        trackInfo.title = SystemProperties.get("ro.product.vendor.device");
        trackInfo.albumTitle = SystemProperties.get("ro.product.vendor.model");
        String str = SystemProperties.get("ro.build.id");
        int buildNumber;
        // Build number: the part of the build id after the first dot, with the dots removed.
        try {
            // 46 is '.'. For example, "XYZ.12.3" gives "12.3", then 123. An id without a dot is
            // parsed whole. A non-numeric or empty id is logged and gives 0.
            buildNumber = Integer.valueOf(str.substring(str.indexOf(46) + 1).replace(".", ""));
        } catch (Throwable th) {
            AppUtils.logThrowable("ApiAlvanorOs", th);
            buildNumber = 0;
        }
        trackInfo.duration = buildNumber;
        String str2 = SystemProperties.get("ro.okcaros.build.type");
        trackInfo.artist = str2;
        // A null or empty build type becomes "unknow".
        if (str2 == null || str2.equals("")) {
            trackInfo.artist = "unknow";
        }
        return trackInfo;
    }
}
