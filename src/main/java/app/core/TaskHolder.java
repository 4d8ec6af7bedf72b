/*
 * A grab-bag object whose int kind decides what the two untyped fields extra and payload hold and
 * which methods make sense on it. One set of kinds builds RTSP requests for a request factory and
 * queues them, with an Rx emitter awaiting the reply. Another set handles cloud-config and status
 * responses, or installs an APK. Others cover logging to a list of targets, parameters for an
 * AES-GCM-SIV key, and a polynomial with coefficients mod 929. The rest are barcode-image helpers:
 * alignment search, run lengths and transition counts on a BitMatrix. Callers must pair each
 * constructor with only the methods that cast the fields the way that kind fills them.
 */
package app.core;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import androidx.core.util.Preconditions;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.backendapi.okcaros.model.ConfigRecordRes;
import com.alvanor.backendapi.okcaros.model.StatusResultRes;
import com.alvanor.tool.encrypter.SR;

import retrofit2.Converter;

import crypto.AesGcmSivParameters;
import crypto.AesGcmSivVariant;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspVersions;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.functions.BooleanSupplier;
import io.reactivex.rxjava3.functions.Function;

import android.util.Log;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.qrcode.detector.AlignmentPattern;

import detector.CornerDetector;

import quanoto.Gf929Tables;

import app.lanberex.ConfigRecord;
import app.lanberex.DataProviderHelper;
import app.device.BackendApi;
import app.pc.LorlaNorStub;
import app.lorlanor.step.BaseStep;
import airplay.step.RequestTaskFactory;
import app.util.AppUtils;
import com.alibaba.fastjson.JSON;
import app.logger.Logger;
import app.logger.LogTarget;
import app.zenmeren.BaseSession;

public class TaskHolder implements Function, SingleOnSubscribe, BooleanSupplier, Converter {
    /**
     * Selects the behaviour of subscribe, apply and toString, and fixes the runtime types the
     * other methods cast extra and payload to; a mismatch fails with ClassCastException.
     */
    public int kind;
    /**
     * Holds per-kind data, such as an RTSP argument, a UserInfo, a ThreadLocal tag, a Gf929Tables
     * field, a BitMatrix, a key size or a Type.
     */
    public Object extra;
    /**
     * Holds the main per-kind object, such as the request factory, the CloudConfigService, a
     * LogTarget list, the coefficient array, a CornerDetector or the variant.
     */
    public Object payload;

    @Override
    public final void subscribe(SingleEmitter emitter) throws IOException {
        switch (this.kind) {
            case 16: {
                RequestTaskFactory factory = (RequestTaskFactory) payload;
                byte[] authData = (byte[]) extra;
                // The emitter is set before the factory is queued, so it is already in place when
                // the queued step is sent and answered.
                factory.result = emitter;
                DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, HttpMethod.POST, "/auth-setup");
                // Each request takes a fresh sequence number from the shared manager, so the CSeq
                // values of queued requests rise in call order.
                request.headers().add("CSeq", Integer.valueOf(factory.manager.nextSequence()));
                request.headers().add("Content-Type", "application/octet-stream");
                request.headers().add("User-Agent", "AirPlay/420.5");
                // The body is a single byte 1 followed by the auth data, so the declared length is
                // one more than the array; 32 bytes of auth data give Content-Length 33.
                request.headers().add("Content-Length", Integer.valueOf(authData.length + 1));
                request.content().writeByte(1);
                request.content().writeBytes(authData);
                // The request has to be attached before the factory is offered, because the queued
                // step sends whatever the request field holds.
                factory.request = request;
                ((RequestTaskFactory) payload).manager.sendQueue.offer((BaseStep) payload);
                return;
            }
            case 17: {
                RequestTaskFactory factory = (RequestTaskFactory) payload;
                // The array holds rtptime at index 0 and the sequence number at index 1.
                long[] rtpPosition = (long[]) extra;
                factory.result = emitter;
                DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, HttpMethod.valueOf("FLUSH"), "rtsp://" + factory.state.ipAddress + "/" + factory.state.sessionUuid);
                request.headers().add("CSeq", Integer.valueOf(factory.manager.nextSequence()));
                request.headers().add("User-Agent", "AirPlay/420.5");
                request.headers().add("Content-Type", "application/x-apple-binary-plist");
                // For rtpPosition {4000, 12} the header reads "seq=12;rtptime=4000". This request
                // has no body and no Content-Length header.
                request.headers().add("RTP-Info", String.format("seq=%d;rtptime=%d", Long.valueOf(rtpPosition[1]), Long.valueOf(rtpPosition[0])));
                factory.request = request;
                ((RequestTaskFactory) payload).manager.sendQueue.offer((BaseStep) payload);
                return;
            }
            default: {
                // extra must be the dictionary sent as the TEARDOWN body.
                NSDictionary plist = (NSDictionary) extra;
                RequestTaskFactory factory = (RequestTaskFactory) payload;
                factory.result = emitter;
                DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.TEARDOWN, "rtsp://" + factory.state.ipAddress + "/" + factory.state.sessionUuid);
                request.headers().add("CSeq", Integer.valueOf(factory.manager.nextSequence()));
                request.headers().add("User-Agent", "AirPlay/420.5");
                request.headers().add("Content-Type", "application/x-apple-binary-plist");
                // The plist is serialized before the header is added, so Content-Length is the
                // exact size of the binary bytes written.
                byte[] body = BinaryPropertyListWriter.writeToArray(plist);
                request.headers().add("Content-Length", Integer.valueOf(body.length));
                request.content().writeBytes(body);
                factory.request = request;
                ((RequestTaskFactory) payload).manager.sendQueue.offer((BaseStep) payload);
            }
        }
    }

    /**
     * Kind 3 leaves the key size null with the NO_PREFIX variant, ready for build(). Kind 8 gets
     * an int[4] and an empty StringBuilder. Kind 22 gets a ThreadLocal tag slot and an empty
     * LogTarget list, as used by log and logMessage. Every other kind leaves both fields null.
     */
    public TaskHolder(int kind, Object arg) {
        this.kind = kind;
        switch (kind) {
            case 3:
                this.extra = null;
                this.payload = AesGcmSivVariant.NO_PREFIX;
                break;
            case 8:
                this.extra = new int[4];
                this.payload = new StringBuilder();
                break;
            case 15:
                break;
            case 22:
                this.extra = new ThreadLocal<>();
                this.payload = new ArrayList<>();
                break;
            case 23:
                break;
            default:
                break;
        }
    }

    /**
     * Stores the arguments unchanged; note that payload comes before extra here, while the next
     * constructor takes extra first.
     */
    public TaskHolder(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    public TaskHolder(Object extra, Serializable payload, int kind) {
        this.kind = kind;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Kind 4: keysetName is required. extra becomes an editor of the named preference file, opened
     * with mode 0 (private), or of the app's default preferences when prefFileName is null. The
     * application context is used, so the editor does not hold the caller's context.
     */
    public TaskHolder(Context context, String keysetName, String prefFileName) {
        this.kind = 4;
        if (keysetName == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }
        this.payload = keysetName;
        Context applicationContext = context.getApplicationContext();
        if (prefFileName != null) {
            this.extra = applicationContext.getSharedPreferences(prefFileName, 0).edit();
        } else {
            this.extra = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
        }
    }

    // Polynomial over the field: coefficients mod 929, highest degree first, leading zeros stripped.
    public TaskHolder(Gf929Tables gf929Tables, int[] coefficients) {
        // An empty array is rejected. {0,0,5,3} is trimmed to {5,3}, and {0,0} collapses to {0}. A
        // lone {0} is kept as is, so zero is always the single-element array {0}, which isZero
        // depends on.
        this.kind = 9;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.extra = gf929Tables;
        int length = coefficients.length;
        if (length > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < length && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == length) {
                this.payload = new int[]{0};
                return;
            }
            int[] trimmed = new int[length - firstNonZero];
            this.payload = trimmed;
            System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmed.length);
            return;
        }
        // With no leading zero the caller's array is stored without a copy, so later changes to it
        // alter this polynomial.
        this.payload = coefficients;
    }

    /**
     * Kind 1: a float range with the lower bound in extra and the upper bound in payload, both
     * boxed. An inverted range fails the precondition check.
     */
    public TaskHolder(float lower, float upper) {
        this.kind = 1;
        Preconditions.checkArgument(lower <= upper);
        this.extra = lower;
        this.payload = upper;
    }

    /**
     * Kind 11 from a holder: extra holds the holder and payload stays null. The texture
     * constructor below does the reverse.
     */
    public TaskHolder(SurfaceHolder surfaceHolder) {
        this.kind = 11;
        if (surfaceHolder == null) {
            throw new IllegalArgumentException("surfaceHolder may not be null");
        }
        this.extra = surfaceHolder;
    }

    public TaskHolder(SurfaceTexture surfaceTexture) {
        this.kind = 11;
        if (surfaceTexture == null) {
            throw new IllegalArgumentException("surfaceTexture may not be null");
        }
        this.payload = surfaceTexture;
    }

    /**
     * The second argument is ignored.
     */
    public TaskHolder(int size, int other) {
        this(size);
    }

    /**
     * Kind 5: allocates a buffer of exactly size bytes, with an encoder that writes straight into
     * it. The buffer in payload shows what has been encoded, and writing past size fails.
     */
    public TaskHolder(int size) {
        this.kind = 5;
        byte[] buffer = new byte[size];
        this.payload = buffer;
        this.extra = com.google.crypto.tink.shaded.protobuf.CodedOutputStream.newInstance(buffer);
    }

    /**
     * Moves each coordinate one unit away from the centre. Corner (10, 50) with centre (30, 30)
     * becomes (9, 51). A coordinate equal to the centre moves up by one.
     */
    public static ResultPoint pushAwayFromEdge(ResultPoint corner, float centerX, float centerY) {
        float newX = corner.getX() < centerX ? corner.getX() - 1.0f : corner.getX() + 1.0f;
        float newY = corner.getY() < centerY ? corner.getY() - 1.0f : corner.getY() + 1.0f;
        return new ResultPoint(newX, newY);
    }

    /**
     * Returns the point one (count + 1)th of the way from start to end, not the midpoint. With
     * count 3, start x 0 and end x 8, the new x is 0 + 8/4 = 2.
     */
    public static ResultPoint interpolatePoint(ResultPoint start, ResultPoint end, int count) {
        float divisor = count + 1;
        float x = start.getX() + (end.getX() - start.getX()) / divisor;
        float y = start.getY() + (end.getY() - start.getY()) / divisor;
        return new ResultPoint(x, y);
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 12: {
                CloudConfigService cloudConfigService = (CloudConfigService) payload;
                ConfigRecordRes configRecordRes = (ConfigRecordRes) obj;
                ConfigRecord configRecord = DataProviderHelper.getConfigRecord(cloudConfigService);
                // A pending local upload flag is reset to 0 in the provider before the versions
                // are compared.
                if (configRecord.needUploaded == 1) {
                    DataProviderHelper.getConfigRecord(cloudConfigService);
                    Uri uri = Uri.parse("content://com.alvanor.data.provider/config");
                    ContentValues values = new ContentValues();
                    values.put("needUploaded", Integer.valueOf(0));
                    cloudConfigService.getContentResolver().update(uri, values, null, null);
                }
                boolean synced = configRecordRes.sync;
                int remoteVersion = configRecordRes.version;
                int localVersion = DataProviderHelper.getConfigRecord(cloudConfigService).version;
                // The three-way choice works like this. With remote 5, local 5 and synced true,
                // nothing happens. With remote 4 and local 5, nothing happens because the local
                // copy is newer. With remote 5, local 5 and synced false, or with remote 6, the
                // server config overwrites the local one.
                if (synced && remoteVersion <= localVersion) {
                    AppUtils.e("CloudConfigService", "服务器config已经被标识为同步");
                    return Single.just(Boolean.FALSE);
                } else if (remoteVersion < DataProviderHelper.getConfigRecord(cloudConfigService).version) {
                    AppUtils.e("CloudConfigService", "服务器config version落后于本地");
                    return Single.just(Boolean.FALSE);
                } else {
                    Config config = (Config) JSON.parseObject(configRecordRes.config, Config.class);
                    // Every setting comes from the server except the area, which is copied from
                    // the current local config before writing.
                    config.setArea(((Config) JSON.parseObject(DataProviderHelper.getConfigRecord(cloudConfigService).config, Config.class)).getArea());
                    String json = JSON.toJSONString(config);
                    Uri uri = Uri.parse("content://com.alvanor.data.provider/config");
                    ContentValues values = new ContentValues();
                    values.put("config", json);
                    // The local version is set to the server's, so the next response carrying the
                    // same version and a sync mark is skipped.
                    values.put("version", Integer.valueOf(remoteVersion));
                    cloudConfigService.getContentResolver().update(uri, values, null, null);
                    // configRecord was read before the update, so the log shows the old local
                    // version next to the new one.
                    AppUtils.e("CloudConfigService", "已将服务器的config同步到本地，本地version:" + configRecord.version + " 服务端version:" + remoteVersion);
                    // The confirmation goes out only while the user is logged in, using the token
                    // and device id from extra; otherwise the Single fails with "user logout".
                    return !((UserInfo) extra).isLoginIn() ? Single.error(new Exception("user logout")) : BackendApi.createApiService().confirmConfigVersion(((UserInfo) extra).getTokenBear(), ((UserInfo) extra).getDid(), remoteVersion);
                }
            }
            case 13: {
                StatusResultRes statusResultRes = (StatusResultRes) obj;
                // extra must be a String[] with at least two entries. Their bytes go to SR.x2, and
                // the same strings are passed on to serviceStatusChange.
                SR.x2(((String[]) extra)[0].getBytes(), ((String[]) extra)[1].getBytes());
                UserInfo userInfo = MainApplication.getUserInfo((CloudConfigService) payload);
                userInfo.serviceStatusChange((CloudConfigService) payload, statusResultRes.pro, statusResultRes.multi, statusResultRes.official, ((String[]) extra)[0], ((String[]) extra)[1], statusResultRes.expireAt, statusResultRes.serviceId);
                return Boolean.TRUE;
            }
            default: {
                // Installs the APK at the given path through a PackageInstaller session, then deletes the file.
                LorlaNorStub lorlaNorStub = (LorlaNorStub) payload;
                String apkPath = (String) extra;
                Context context = lorlaNorStub.service;
                PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                // Mode 1 is a full install session.
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
                PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
                // If the archive cannot be parsed, the package name is null and the whole install
                // is skipped. The file is then left in place and 0 is still returned.
                String packageName = packageArchiveInfo != null ? packageArchiveInfo.packageName : null;
                if (packageName != null) {
                    sessionParams.setAppPackageName(packageName);
                    try {
                        // The downgrade flag is set through reflection. If that fails, the stack
                        // trace is printed and the install continues without it.
                        Method method = PackageInstaller.SessionParams.class.getMethod("setAllowDowngrade", Boolean.TYPE);
                        method.setAccessible(true);
                        method.invoke(sessionParams, Boolean.TRUE);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    PackageInstaller.Session openSession = null;
                    OutputStream openWrite = null;
                    InputStream fileInputStream = null;
                    try {
                        try {
                            int createSession = packageInstaller.createSession(sessionParams);
                            openSession = packageInstaller.openSession(createSession);
                            // The stream is named after the package, starts at offset 0 and has
                            // length -1 because the size is not declared up front.
                            openWrite = openSession.openWrite(packageName, 0L, -1L);
                            fileInputStream = new FileInputStream(apkPath);
                            // Copies the APK into the session in 1 KB chunks until read returns
                            // -1.
                            byte[] bArr = new byte[1024];
                            while (true) {
                                int read = fileInputStream.read(bArr);
                                if (read == -1) {
                                    break;
                                }
                                openWrite.write(bArr, 0, read);
                            }
                            // fsync pushes the written bytes to storage before the stream is
                            // closed and the session committed.
                            openSession.fsync(openWrite);
                            openWrite.close();
                            // Each stream is nulled right after closing, so the cleanup paths
                            // below do not close it again.
                            openWrite = null;
                            fileInputStream.close();
                            fileInputStream = null;
                            Intent intent = new Intent("android.intent.action.MAIN");
                            // The session id doubles as the broadcast request code, and the
                            // install result is delivered to that intent.
                            PendingIntent broadcast = PendingIntent.getBroadcast(context, createSession, intent, 0);
                            openSession.commit(broadcast.getIntentSender());
                            openSession.close();
                        } catch (Exception e9) {
                            Logger.log("" + e9.getMessage());
                            if (openSession != null) {
                                openSession.abandon();
                            }
                            if (openWrite != null) {
                                try {
                                    openWrite.close();
                                } catch (IOException e10) {
                                    e10.printStackTrace();
                                }
                            }
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e12) {
                                    e12.printStackTrace();
                                }
                            }
                        }
                        // The APK is deleted after success or a handled failure, and any error
                        // from the delete is swallowed.
                        try {
                            new File(apkPath).delete();
                        } catch (Exception ignored) {
                        }
                    } catch (Throwable th2) {
                        if (openWrite != null) {
                            try {
                                openWrite.close();
                            } catch (IOException e13) {
                                e13.printStackTrace();
                            }
                        }
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e15) {
                                e15.printStackTrace();
                            }
                        }
                        try {
                            new File(apkPath).delete();
                        } catch (Exception ignored) {
                        }
                        throw th2;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Kind 3 with no key size and the NO_PREFIX variant; the key size must be put in extra before
     * build() succeeds.
     */
    public TaskHolder() {
        this(3, null);
    }

    /**
     * Kind 10 keeps only the image. Every other kind also builds a CornerDetector on it, and that
     * step may throw NotFoundException.
     */
    public TaskHolder(BitMatrix image, int kind) throws NotFoundException {
        this.kind = kind;
        if (kind != 10) {
            this.extra = image;
            this.payload = new CornerDetector(image);
        } else {
            this.extra = image;
        }
    }

    @Override
    public final boolean getAsBoolean() {
        return ((int[]) extra)[0] == 0 || !((BaseSession) payload).running.get();
    }

    /**
     * Folds the throwable into the text. Message "x" with an exception becomes "x : " plus the
     * stack trace, and a null message becomes the stack trace alone. Null or empty text becomes a
     * placeholder. The text then goes to every target in the payload list whose shouldLog accepts
     * the level. Synchronized, so messages from different threads reach the targets one at a time.
     */
    public final synchronized void logMessage(int level, String tag, String message, Throwable throwable) {
        if (throwable != null && message != null) {
            message = message + " : " + Log.getStackTraceString(throwable);
        }
        if (throwable != null && message == null) {
            message = Log.getStackTraceString(throwable);
        }
        if (message == null || message.length() == 0) {
            message = "Empty/NULL log message";
        }
        for (LogTarget listener : (List<LogTarget>) this.payload) {
            if (listener.shouldLog(level)) {
                listener.log(level, tag, message);
            }
        }
    }

    /**
     * A null message throws at once. Arguments are applied with String.format only when some are
     * given, so a message containing "%" and no arguments passes through unchanged.
     */
    public final synchronized void log(int level, Throwable throwable, String message, Object... args) {
        Objects.requireNonNull(message);
        // A tag set for the current thread applies to this message only.
        String tag = (String) ((ThreadLocal) extra).get();
        if (tag != null) {
            ((ThreadLocal) extra).remove();
        }
        // The tag is null when the thread has none set; it is read and cleared before dispatch.
        logMessage(level, tag, args.length != 0 ? String.format(message, args) : message, throwable);
    }

    /**
     * Both polynomials must share an equal field. Subtracting zero returns this same object;
     * otherwise the result is this plus the negation of other.
     */
    public final TaskHolder subtract(TaskHolder other) {
        if (!((Gf929Tables) extra).equals((Gf929Tables) other.extra)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        return add(other.negate());
    }

    /**
     * If either side is zero, the other object itself is returned, not a copy. Otherwise the
     * shorter array is aligned to the low-degree end. {1,2,3} + {5,928} has lengthDiff 1, giving
     * {1, 7, 2} since (928 + 3) % 929 = 2.
     */
    public final TaskHolder add(TaskHolder other) {
        if (!((Gf929Tables) extra).equals((Gf929Tables) other.extra)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] larger = (int[]) payload;
        int[] smaller = (int[]) other.payload;
        if (larger.length <= smaller.length) {
            int[] swap = larger;
            larger = smaller;
            smaller = swap;
        }
        // Sums can cancel the top terms. {1,2} + {928,5} gives {0,7}, which the constructor trims
        // to {7}.
        int[] sum = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        System.arraycopy(larger, 0, sum, 0, lengthDiff);
        for (int i = lengthDiff; i < larger.length; i++) {
            sum[i] = (smaller[i - lengthDiff] + larger[i]) % 929;
        }
        return new TaskHolder((Gf929Tables) extra, sum);
    }

    /**
     * Kind 3 only: both the Integer key size in extra and the variant in payload must be set,
     * otherwise a GeneralSecurityException names the missing one.
     */
    public final AesGcmSivParameters build() throws GeneralSecurityException {
        Integer keySize = (Integer) extra;
        if (keySize == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        if ((AesGcmSivVariant) payload == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
        return new AesGcmSivParameters(keySize, (AesGcmSivVariant) payload);
    }

    /**
     * Measures a run from each point towards the other. If one direction is NaN, the other alone
     * is divided by 7. Otherwise the result is their sum over 14, the mean of the two divided by
     * 7.
     */
    public final float moduleSizeOneWay(ResultPoint pattern, ResultPoint otherPattern) {
        int fromX = (int) pattern.getX();
        int fromY = (int) pattern.getY();
        int toX = (int) otherPattern.getX();
        int toY = (int) otherPattern.getY();
        float first = runLengthBothWays(fromX, fromY, toX, toY);
        // The second measurement runs in the reverse direction, from the other point back to the
        // first, using the same truncated coordinates.
        float second = runLengthBothWays((int) otherPattern.getX(), toY, (int) pattern.getX(), fromY);
        if (Float.isNaN(first)) {
            return second / 7.0F;
        }
        if (Float.isNaN(second)) {
            return first / 7.0F;
        }
        return (first + second) / 14.0F;
    }

    @Override
    public final Object convert(Object obj) throws IOException {
        String text = ((ResponseBody) obj).string();
        Type type = (Type) extra;
        return type == Long.class ? Long.valueOf(text) : type == Boolean.class ? Boolean.valueOf(text) : null;
    }

    /**
     * At x = 0 this is the constant term, and at x = 1 the sum of all coefficients mod 929. Any
     * other x uses Horner's scheme from the highest coefficient down: for {2,3,4}, result starts
     * at 2, then becomes multiply(x, 2) + 3, then multiply(x, that) + 4, each reduced mod 929.
     */
    public final int evaluateAt(int x) {
        if (x == 0) {
            return coefficient(0);
        }
        if (x == 1) {
            int sum = 0;
            for (int value : (int[]) payload) {
                sum = (sum + value) % 929;
            }
            return sum;
        }
        int[] coefficients = (int[]) payload;
        int result = coefficients[0];
        for (int i = 1; i < coefficients.length; i++) {
            int product = ((Gf929Tables) extra).multiply(x, result);
            result = (product + ((int[]) payload)[i]) % 929;
        }
        return result;
    }

    public final AlignmentPattern findAlignmentInRegion(float moduleSize, float allowanceFactor, int estimatedX, int estimatedY) throws NotFoundException {
        // The window is the estimate plus or minus allowance, clipped to the image. With module
        // size 4 and factor 4 the allowance is 16; at estimatedX 10 left clips to 0 and the width
        // is 26, above the 12-pixel minimum. A window narrower than three modules in either
        // direction throws NotFoundException.
        int allowance = (int) (allowanceFactor * moduleSize);
        int left = Math.max(0, estimatedX - allowance);
        int width = Math.min(((BitMatrix) extra).getWidth() - 1, estimatedX + allowance) - left;
        float minSize = 3.0F * moduleSize;
        if (width < minSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        int top = Math.max(0, estimatedY - allowance);
        int height = Math.min(((BitMatrix) extra).getHeight() - 1, estimatedY + allowance) - top;
        if (height < minSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        AlignmentFinder finder = new AlignmentFinder((BitMatrix) extra, left, top, width, height, moduleSize, allowanceFactor, estimatedX, estimatedY);
        int startX = finder.startX;
        int maxX = finder.width + startX;
        int searchHeight = finder.height;
        int middleY = searchHeight / 2 + finder.startY;
        int[] stateCount = new int[3];
        AlignmentPattern result;
        for (int step = 0; step < searchHeight; step++) {
            // Search rows alternately below and above the middle row.
            int y = ((step & 1) == 0 ? (step + 1) / 2 : -((step + 1) / 2)) + middleY;
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            // Leading white pixels are skipped, so each row's first counted run begins on black.
            int x = startX;
            BitMatrix image;
            while (true) {
                image = finder.image;
                if (x >= maxX || image.get(x, y)) {
                    break;
                }
                x++;
            }
            // stateCount[1] counts the current black run and stateCount[2] the white run after it.
            // When the next black pixel arrives, the three counts are tested as a possible centre.
            int currentState = 0;
            for (; x < maxX; x++) {
                if (image.get(x, y)) {
                    if (currentState == 1) {
                        stateCount[1]++;
                    } else if (currentState == 2) {
                        if (finder.foundPatternCross(stateCount)) {
                            result = finder.handlePossibleCenter(y, x, stateCount);
                            if (result != null) {
                                return result;
                            }
                        }
                        // After a failed test the counts shift left by two: the white run becomes
                        // slot 0 and the new black pixel starts slot 1 at 1. A row such as black
                        // 3, white 3, black... is tested, then resumes as {3, 1, 0} in state 1.
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        currentState = 1;
                    } else {
                        currentState++;
                        stateCount[currentState]++;
                    }
                } else {
                    if (currentState == 1) {
                        currentState++;
                    }
                    stateCount[currentState]++;
                }
            }
            // A run still open at the right edge of the window is tested too, with x set to the
            // window's end.
            if (finder.foundPatternCross(stateCount)) {
                result = finder.handlePossibleCenter(y, maxX, stateCount);
                if (result != null) {
                    return result;
                }
            }
        }
        // If no row confirmed a centre, the first candidate that handlePossibleCenter recorded is
        // returned. If there is none, NotFoundException is thrown.
        ArrayList candidates = finder.possibleCenters;
        if (candidates.isEmpty()) {
            throw NotFoundException.getNotFoundInstance();
        }
        result = (AlignmentPattern) candidates.get(0);
        return result;
    }

    /**
     * Coefficients are stored highest degree first, so the index counts from the end. For {5,3},
     * coefficient(0) is 3 and coefficient(1) is 5. A degree above degree() throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int coefficient(int degree) {
        int[] coefficients = (int[]) payload;
        return coefficients[coefficients.length - 1 - degree];
    }

    /**
     * The zero polynomial {0} has degree 0, the same as a nonzero constant.
     */
    public final int degree() {
        return ((int[]) payload).length - 1;
    }

    /**
     * Accepts x from 0 to width - 1 and y from just above 0 to height - 1.
     */
    public final boolean isInside(ResultPoint point) {
        float x = point.getX();
        if (x >= 0.0F) {
            BitMatrix image = (BitMatrix) extra;
            if (x <= image.getWidth() - 1) {
                float y = point.getY();
                if (y > 0.0F && y <= image.getHeight() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reliable only because the constructor strips leading zeros, so a zero first entry can only
     * mean the single-element {0}.
     */
    public final boolean isZero() {
        return ((int[]) payload)[0] == 0;
    }

    /**
     * 0 returns the field's shared zero and 1 returns this same object. Any other scalar
     * multiplies each coefficient through the field's multiply, and the constructor trims the
     * result.
     */
    public final TaskHolder multiplyByScalar(int scalar) {
        if (scalar == 0) {
            return ((Gf929Tables) extra).zero;
        }
        if (scalar == 1) {
            return this;
        }
        int length = ((int[]) payload).length;
        int[] product = new int[length];
        for (int i = 0; i < length; i++) {
            product[i] = ((Gf929Tables) extra).multiply(((int[]) payload)[i], scalar);
        }
        return new TaskHolder((Gf929Tables) extra, product);
    }

    /**
     * Convolves the coefficients. Each pair (i, j) adds its field product into product[i + j] mod
     * 929, so a 2-term and a 3-term polynomial give 4 coefficients. If either side is zero, the
     * field's shared zero is returned.
     */
    public final TaskHolder multiply(TaskHolder other) {
        if (!((Gf929Tables) extra).equals((Gf929Tables) other.extra)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (!isZero() && !other.isZero()) {
            int[] coefficients = (int[]) payload;
            int length = coefficients.length;
            int[] otherCoefficients = (int[]) other.payload;
            int otherLength = otherCoefficients.length;
            int[] product = new int[length + otherLength - 1];
            for (int i = 0; i < length; i++) {
                int coefficient = coefficients[i];
                for (int j = 0; j < otherLength; j++) {
                    int index = i + j;
                    int current = product[index];
                    int term = ((Gf929Tables) extra).multiply(coefficient, otherCoefficients[j]);
                    product[index] = (term + current) % 929;
                }
            }
            return new TaskHolder((Gf929Tables) extra, product);
        }
        return ((Gf929Tables) extra).zero;
    }

    /**
     * Maps each coefficient c to (929 - c) % 929, so 5 becomes 924 and 0 stays 0 rather than
     * becoming 929.
     */
    public final TaskHolder negate() {
        int length = ((int[]) payload).length;
        int[] negated = new int[length];
        for (int i = 0; i < length; i++) {
            negated[i] = (929 - ((int[]) payload)[i]) % 929;
        }
        return new TaskHolder((Gf929Tables) extra, negated);
    }

    // Walks from one point towards another (Bresenham) and measures a black-white-black run.
    public final float runLength(int fromX, int fromY, int toX, int toY) {
        // When the line is steeper than 45 degrees the axes are swapped, so the loop always steps
        // one pixel at a time along the longer axis.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        int startA;
        int startB;
        int endA;
        int endB;
        if (steep) {
            startA = fromY;
            startB = fromX;
            endA = toY;
            endB = toX;
        } else {
            startA = fromX;
            startB = fromY;
            endA = toX;
            endB = toY;
        }
        int dA = Math.abs(endA - startA);
        int dB = Math.abs(endB - startB);
        // Bresenham error term. It starts at minus half the major span and moves the minor
        // coordinate each time it turns positive.
        int error = -dA / 2;
        int stepA = startA < endA ? 1 : -1;
        int stepB = startB < endB ? 1 : -1;
        int limitA = endA + stepA;
        int b = startB;
        int state = 0;
        for (int a = startA; a != limitA; a += stepA) {
            int realX = steep ? b : a;
            int realY = steep ? a : b;
            // In state 0 the walk waits for a white pixel, in state 1 for a black one, and in
            // state 2 for a white one. On that third change it returns the distance from the
            // start.
            if ((state == 1) == ((BitMatrix) extra).get(realX, realY)) {
                if (state == 2) {
                    return MathUtils.distance(a, b, startA, startB);
                }
                state++;
            }
            error += dB;
            if (error > 0) {
                // The walk stops early if the minor coordinate has already reached its end and
                // would have to step past it.
                if (b == endB) {
                    break;
                }
                b += stepB;
                error -= dA;
            }
        }
        // If the walk ends while still in state 2, the distance is measured to one step past the
        // end along the major axis. In any earlier state the result is NaN.
        if (state == 2) {
            return MathUtils.distance(limitA, endB, startA, startB);
        }
        return Float.NaN;
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 9: {
                StringBuilder builder = new StringBuilder(degree() * 8);
                for (int degree = degree(); degree >= 0; degree--) {
                    int coefficient = coefficient(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            builder.append(" - ");
                            coefficient = -coefficient;
                        } else if (builder.length() > 0) {
                            builder.append(" + ");
                        }
                        if (degree == 0 || coefficient != 1) {
                            builder.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                builder.append('x');
                            } else {
                                builder.append("x^");
                                builder.append(degree);
                            }
                        }
                    }
                }
                return builder.toString();
            }
            default:
                return super.toString();
        }
    }

    // Measures the run towards the target and in the mirrored direction, clipped to the image.
    public final float runLengthBothWays(int fromX, int fromY, int toX, int toY) {
        // The mirror point sits the same distance on the far side of the start: otherToX = 2*fromX
        // - toX. With fromX 10 and toX 30 it would be -10, so it is clipped to 0 with scale 10/20
        // = 0.5.
        float result = runLength(fromX, fromY, toX, toY);
        int otherToX = fromX - (toX - fromX);
        int otherToY = 0;
        float scale;
        if (otherToX < 0) {
            scale = (float) fromX / (fromX - otherToX);
            otherToX = 0;
        } else {
            BitMatrix image = (BitMatrix) extra;
            if (otherToX >= image.getWidth()) {
                scale = (float) (image.getWidth() - 1 - fromX) / (otherToX - fromX);
                otherToX = image.getWidth() - 1;
            } else {
                scale = 1.0F;
            }
        }
        float startY = fromY;
        // The y offset is mirrored using the x scale. If it falls outside, a y scale is computed
        // and applied to the x offset; when it falls below 0, otherToY stays 0.
        int rawOtherToY = (int) (startY - (toY - fromY) * scale);
        float scaleY;
        if (rawOtherToY < 0) {
            scaleY = startY / (fromY - rawOtherToY);
        } else {
            BitMatrix image = (BitMatrix) extra;
            if (rawOtherToY >= image.getHeight()) {
                scaleY = (float) (image.getHeight() - 1 - fromY) / (rawOtherToY - fromY);
                otherToY = image.getHeight() - 1;
            } else {
                otherToY = rawOtherToY;
                scaleY = 1.0F;
            }
        }
        // The mirrored run is added to the first run, and 1 is subtracted from the total.
        return runLength(fromX, fromY, (int) ((otherToX - fromX) * scaleY + fromX), otherToY) + result - 1.0F;
    }

    /**
     * Counts colour changes along a Bresenham line from one point to the other. The end y is
     * clamped to the last row, and the axes are swapped for steep lines.
     */
    public final int transitionsBetween(ResultPoint from, ResultPoint to) {
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int height = ((BitMatrix) extra).getHeight();
        int toY = Math.min(height - 1, (int) to.getY());
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int swap = fromX;
            fromX = fromY;
            fromY = swap;
            swap = toX;
            toX = toY;
            toY = swap;
        }
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        int error = -dx / 2;
        int stepY = fromY < toY ? 1 : -1;
        int stepX = fromX < toX ? 1 : -1;
        int transitions = 0;
        // The colour of the starting pixel is the reference, so the first pixel never counts as a
        // change. The loop stops before x reaches toX, so the end pixel is never checked.
        boolean inBlack = ((BitMatrix) extra).get(steep ? fromY : fromX, steep ? fromX : fromY);
        int y = fromY;
        for (int x = fromX; x != toX; x += stepX) {
            boolean isBlack = ((BitMatrix) extra).get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                // Returns early if the minor coordinate is already at its end and would step past
                // it.
                if (y == toY) {
                    return transitions;
                }
                y += stepY;
                error -= dx;
            }
        }
        return transitions;
    }
}
