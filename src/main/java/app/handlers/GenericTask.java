/*
 * Bundles many unrelated jobs in one class, each chosen by the kind field and acting on whatever
 * object payload holds, so a method only works when payload has the type it casts to and otherwise
 * throws ClassCastException. As an RxJava SingleOnSubscribe, subscribe runs device jobs for kinds
 * 18 to 23 (a delayed log dump, a login request, local IPv6 lookups, a command server bind, an
 * event client connection), and by default a login chain that re-enters subscribe as kind 19. As a
 * Function, apply turns Netty HTTP responses into Singles according to kinds 24 to 26. Other
 * methods write protobuf-style fields through a CodedOutput payload, grow a Tink keyset builder,
 * run Reed-Solomon decoding over a GaloisField, and serve side-sheet, camera and barcode preview
 * callbacks.
 */
package app.handlers;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import protolite.Schema;
import protolite.CodedOutput;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;
import com.alvanor.lanberex.updrage.UpgradeService;
import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;

import java.nio.file.Files;

import retrofit2.HttpException;

import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.Registry;
import com.google.crypto.tink.SecretKeyAccess;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.FullHttpResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import com.google.crypto.tink.internal.Util;

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.KeyTemplate;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.OutputPrefixType;

import camera.CameraSession;
import camera.PreviewDecoder;
import camera.PreviewFrame;
import camera.PreviewListener;

import app.api.BackendService;
import app.bonjour.BonjourSession;
import app.bonjour.BonjourControlSession;
import app.bonjour.CommandServer;
import app.bonjour.CommandServerInitializer;
import app.zenmeren.BaseSession;
import app.device.ApiCallbackDispatcher;
import app.device.BackendApi;
import app.event.EventSession;
import app.event.PipelineInitializer;
import com.alibaba.fastjson.JSON;
import app.sls.ErrorCodeException;
import app.util.AppUtils;
import app.error.ErrorParser;
import com.google.crypto.tink.util.Bytes;
import preview.PendingRequest;
import com.google.crypto.tink.proto.KeyStatusType;
import userconfig.handlers.DeviceLoginConsumer;
import userconfig.handlers.LoginStateFunction;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Consumer;
import quanoto.CorrectionException;
import quanoto.FieldPolynomial;
import quanoto.GaloisField;
import io.reactivex.rxjava3.core.SingleEmitter;
import java.nio.file.Paths;

// Multi-purpose task whose behaviour is selected by kind; payload holds the object it works on.
public final class GenericTask implements ItemsListener, PreviewListener, SingleOnSubscribe, Function, Consumer {

    /**
     * Selects the branch taken by subscribe, apply, toResult and size2; the other methods ignore
     * it and depend only on the payload type. It is public and mutable, so changing it after
     * construction changes later behaviour.
     */
    public int kind;
    /**
     * The object the chosen job works on; each method casts it to its own expected type, such as
     * CodedOutput, Keyset.Builder, GaloisField or a session class.
     */
    public Object payload;

    /**
     * General constructor, used by wrapKeyBytes and by the kind-19 login task built in subscribe's
     * default branch.
     */
    public GenericTask(int kind, Object payload) { this.kind = kind; this.payload = payload; }
    /**
     * Kind 3 marks a side-sheet task; getFreeSpace and getMaxSize read width fields from this
     * payload.
     */
    public GenericTask(SideSheetBehavior payload) { this.kind = 3; this.payload = payload; }

    /**
     * Kind 13 gets the shared immutable empty map, so any attempt to put into its payload fails;
     * every other kind gets a fresh mutable HashMap.
     */
    public GenericTask(int kind) {
        this.kind = kind;
        if (kind != 13) {
            payload = new HashMap<>();
            return;
        }
        payload = Collections.EMPTY_MAP;
    }

    /**
     * Kind 9 serializer task: the field-writing methods cast payload to this CodedOutput. A null
     * output throws NullPointerException naming the parameter.
     */
    public GenericTask(CodedOutput output) {
        this.kind = 9;
        Charset charset = java.nio.charset.StandardCharsets.UTF_8;
        if (output == null) {
            throw new NullPointerException("output");
        }
        this.payload = output;
        // Gives the output a reference back to this task. writeGroupField and writeMessageField
        // pass output.wrapper on to the schema, so nested writes come back through these methods when
        // the task is built this way.
        output.wrapper = this;
    }

    /**
     * Builds a kind-11 task over the given bytes, whose length size2 then reports through its
     * default branch. A null SecretKeyAccess throws NullPointerException before any bytes are
     * read.
     */
    public static GenericTask wrapKeyBytes(byte[] bytes, SecretKeyAccess key) {
        if (key != null) return new GenericTask(11, Bytes.copyFrom(bytes));
        throw new NullPointerException("SecretKeyAccess required");
    }

    /**
     * Kind 0 with the toggle group as payload, delegating to the two-argument constructor.
     */
    public GenericTask(MaterialButtonToggleGroup group) {
        this((int)0, (Object)group);
    }

    public final void writeFixed64Field(int fieldNumber, long value) {
        ((CodedOutput)this.payload).writeFixed64(fieldNumber, value);
    }

    /**
     * ZigZag encoding maps signed to unsigned so small negatives stay short varints: value >> 31
     * is all ones for negatives and zero otherwise, XORed with value << 1. Worked: 1 gives 0 ^ 2 =
     * 2, -1 gives -1 ^ -2 = 1, -2 gives -1 ^ -4 = 3. Wire type 0 in the tag marks a varint.
     */
    public final void writeSInt32Field(int fieldNumber, int value) {
        CodedOutput output = (CodedOutput)this.payload;
        output.writeTag(fieldNumber, 0);
        output.writeUInt32NoTag(value >> 31 ^ value << 1);
    }

    /**
     * Same ZigZag mapping on 64 bits, using the sign spread from value >> 63; the result goes out
     * as an unsigned varint with its own tag.
     */
    public final void writeSInt64Field(int fieldNumber, long value) {
        ((CodedOutput)this.payload).writeUInt64(fieldNumber, value >> 63 ^ value << 1);
    }

    /**
     * Plain int32 varint under wire type 0, with no ZigZag step as in writeSInt32Field, so how
     * negatives are sized is left to writeInt32NoTag.
     */
    public final void writeInt32Field(int fieldNumber, int value) {
        CodedOutput output = (CodedOutput)this.payload;
        output.writeTag(fieldNumber, 0);
        output.writeInt32NoTag(value);
    }

    /**
     * Sends the signed long straight to writeUInt64, so its two's-complement bits are written
     * unchanged, without the ZigZag transform of writeSInt64Field.
     */
    public final void writeInt64Field(int fieldNumber, long value) {
        ((CodedOutput)this.payload).writeUInt64(fieldNumber, value);
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        // Connect timeout in milliseconds, shared by the command server's child channels (kind 22)
        // and the event client (kind 23).
        Integer connectTimeout = 15000;
        // Boxed zero that kinds 18 and 23 emit as their success value.
        Integer zero = 0;
        // Default interface name for the IPv6 lookups; kind 20 swaps in the usb0 form when its
        // session id is 1, and kind 21 uses the literal usb0.
        String interfaceName = app.bonjour.LinkInterface.name("wlan0");
        int currentKind = kind;
        InetAddress address = null;
        switch (currentKind) {
            // Waits eight seconds on the subscribing thread, then reads the dmesg text file whole
            // and logs it.
            case 18:
                try {
                    Thread.sleep(8000L);
                    StringBuilder builder = new StringBuilder(new String(Files.readAllBytes(Paths.get("/sdcard/dmesg.txt")), "UTF-8"));
                    if (builder != null) {
                        AppUtils.logInfo("dmesg", builder.toString());
                    } else {
                        AppUtils.logInfo("dmesg", "sb is null");
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, "PCS07280314");
                } finally {
                    // Emitted from finally, so the Single succeeds with 0 even when the sleep or
                    // the read fails; the failure only reaches the error log.
                    emitter.onSuccess(zero);
                }
                return;
            case 19:
                {
                    // Kind 19 sends payload, serialized to JSON, as the body of the device login
                    // call.
                    BackendService api = BackendApi.createApiService();
                    String json = JSON.toJSONString((DeviceRegisterRes) this.payload);
                    MediaType.Companion pattern = MediaType.Companion;
                    // Under RxJava's subscribe(onSuccess, onError), the dispatcher with index 0
                    // receives a successful response and the one with index 1 an error; both hold
                    // this emitter.
                    api.loginDevice(RequestBody.create(json, MediaType.parse("application/json")))
                            .subscribe(new ApiCallbackDispatcher(emitter, 0), new ApiCallbackDispatcher(emitter, 1));
                    return;
                }
            case 20:
                {
                    BaseSession session = (BonjourSession) this.payload;
                    session.getClass();
                    try {
                        // Session id 1 selects the usb0 interface instead of the wlan0 default.
                        if (session.state.sessionId == 1) {
                            interfaceName = app.bonjour.LinkInterface.name("usb0");
                        }
                        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                        // The outer loop stops at the first interface that yields an address.
                        // Matching uses endsWith, so any interface whose name ends in the chosen
                        // name qualifies, and only its first Inet6Address is taken.
                        while (networkInterfaces.hasMoreElements() && address == null) {
                            NetworkInterface ni = networkInterfaces.nextElement();
                            if (ni.getName().endsWith(interfaceName)) {
                                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                                while (inetAddresses.hasMoreElements()) {
                                    InetAddress candidate = inetAddresses.nextElement();
                                    if (candidate instanceof Inet6Address) {
                                        address = candidate;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A failure while enumerating is logged and leaves address null, which the
                        // check below turns into an error emission.
                        AppUtils.logError(e, "BonjourFoundSession");
                    }
                    // Exactly one terminal event: the address on success, or an error when no
                    // interface matched or none had an IPv6 address.
                    if (address != null) {
                        emitter.onSuccess(address);
                    } else {
                        emitter.onError(new Throwable("local ip not found"));
                    }
                    return;
                }
            case 21:
                {
                    // Kind 21 repeats the kind 20 scan for a control session, but compares against
                    // the literal usb0 when the session id is 1, and catches and emits Exception
                    // rather than Throwable.
                    BaseSession session = (BonjourControlSession) this.payload;
                    session.getClass();
                    try {
                        if (session.state.sessionId == 1) {
                            interfaceName = "usb0";
                        }
                        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                        while (networkInterfaces.hasMoreElements() && address == null) {
                            NetworkInterface ni = networkInterfaces.nextElement();
                            if (ni.getName().endsWith(interfaceName)) {
                                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                                while (inetAddresses.hasMoreElements()) {
                                    InetAddress candidate = inetAddresses.nextElement();
                                    if (candidate instanceof Inet6Address) {
                                        address = candidate;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, "BonjourSession");
                    }
                    if (address != null) {
                        emitter.onSuccess(address);
                    } else {
                        emitter.onError(new Exception("local ip not found"));
                    }
                    return;
                }
            case 22:
                {
                    ((CommandServer) this.payload).eventLoopGroup = new NioEventLoopGroup(1);
                    // Kind 22 starts the command server; the one-thread event loop is stored on
                    // the server before binding, so the server holds the group that owns the
                    // listening channel.
                    ServerBootstrap bootstrap = new ServerBootstrap();
                    try {
                        ((CommandServer) this.payload).getClass();
                        // The probe is repeated after each IOException; the loop exits only
                        // through the return after a successful bind or through an exception.
                        while (true) {
                            int localPort;
                            try {
                                // Probe for a free port by briefly opening a socket on an ephemeral port.
                                ServerSocket socket = new ServerSocket(0);
                                localPort = socket.getLocalPort();
                                socket.close();
                            } catch (IOException e) {
                                AppUtils.logError(e, "InitCommandServer");
                                continue;
                            }
                            // Accepted child channels get keep-alive, the 15-second connect
                            // timeout and a CommandServerInitializer pipeline.
                            bootstrap.group(((CommandServer) this.payload).eventLoopGroup)
                                    .channel(NioServerSocketChannel.class)
                                    .childOption(ChannelOption.SO_KEEPALIVE, Boolean.TRUE)
                                    .childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
                                    .childHandler(new CommandServerInitializer());
                            // sync blocks until the bind completes, so the port emitted next is
                            // already being listened on; an interrupt while waiting goes to
                            // onError.
                            bootstrap.bind(localPort).sync();
                            emitter.onSuccess(localPort);
                            return;
                        }
                    } catch (InterruptedException e) {
                        emitter.onError(e);
                    }
                    return;
                }
            case 23:
                {
                    // Kind 23 connects to the event session's host and port on a one-thread loop;
                    // PipelineInitializer receives this task.
                    NioEventLoopGroup group = new NioEventLoopGroup(1);
                    try {
                        Bootstrap bootstrap = new Bootstrap();
                        bootstrap.group(group)
                                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
                                .channel(NioSocketChannel.class)
                                .handler(new PipelineInitializer(this));
                        ChannelFuture future = bootstrap.connect(((EventSession) this.payload).state.host,
                                ((EventSession) this.payload).state.port).sync();
                        // Success is emitted as soon as the connection is up; the subscribing
                        // thread then blocks until the channel closes.
                        emitter.onSuccess(zero);
                        future.channel().closeFuture().sync();
                    } catch (Exception e) {
                        // A failed connect arrives here as the Single's error; an exception after
                        // onSuccess cannot reach the subscriber, because a Single delivers only
                        // one terminal event.
                        emitter.onError(e);
                    } finally {
                        // Shuts the loop down whether the connection ended normally or failed,
                        // releasing its thread.
                        group.shutdownGracefully();
                    }
                    return;
                }
            default:
                {
                    // Default kind: reads the activity's register result from the
                    // LoginStateFunction payload and runs it through a new kind-19 task, so the
                    // login request passes through case 19 of this same method.
                    DeviceRegisterRes registerRes = ((LoginStateFunction) this.payload).activity.registerRes;
                    MediaType contentType = BackendApi.jsonMediaType;
                    GenericTask registerTask = new GenericTask(19, registerRes);
                    // DeviceLoginConsumer index 0 handles the login result and index 1 the error;
                    // both get this task and the outer emitter.
                    Single.create(registerTask).subscribe(new DeviceLoginConsumer(this, emitter, 0),
                            new DeviceLoginConsumer(this, emitter, 1));
                    return;
                }
        }
    }

    @Override
    public final void accept(Object value) {
        // Consumer role: payload must be an UpgradeService and value a Throwable, otherwise the
        // casts throw.
        Throwable error = (Throwable) value;
        if (MainApplication.isLoggingEnabled((UpgradeService) payload)) {
            if (error instanceof HttpException) {
                // For HTTP errors the parsed error body's message is logged first; the exception
                // message is then logged for every error type.
                AppUtils.logInfo("UpgradeService", ErrorParser.parse(((HttpException) error).response().errorBody()).message);
            }
            AppUtils.logInfo("UpgradeService", error.getMessage());
        }
    }

    @Override
    public final Object apply(Object value) {
        // Every branch calls toResult, which switches on kind itself, so how a response is handled
        // depends only on kind.
        switch (kind) {
            case 24:
                return toResult((FullHttpResponse) value);
            case 25:
                return toResult((FullHttpResponse) value);
            case 26:
                return toResult((FullHttpResponse) value);
            default:
                return toResult((FullHttpResponse) value);
        }
    }

    @Override
    public final void onItemsChanged(List items) {
    }

    @Override
    public final void shutdownPreview(PreviewFrame frame) {
        ((CameraSession)this.payload).worker.camera.stopPreview();
        // The preview is stopped first, the pending request is cancelled next, and the frame is
        // posted to the session handler last.
        PendingRequest pendingRequest = ((CameraSession)this.payload).pendingRequest;
        synchronized(pendingRequest) {
            if (pendingRequest.active) {
                pendingRequest.cancel();
            }

        }

        ((CameraSession)this.payload).handler.post(frame);
    }

    /**
     * Maps a Netty response to a Single: status 200 to 299 succeeds, anything else becomes an
     * ErrorCodeException with code -300002 and the response text. Kinds differ in the success
     * value and in how failures are logged.
     */
    public final SingleSource toResult(FullHttpResponse response) {
        switch (this.kind) {
        case 24:
            {
                int code = response.status().code();
                Single result;
                if (code >= 200 && code < 300) {
                    // Kind 24 copies the readable body into a new array; getBytes with an explicit
                    // index leaves the reader index where it was. Example: 12 readable bytes at
                    // reader index 4 give a 12-byte array from indexes 4 to 15.
                    ByteBuf content = response.content();
                    byte[] data = new byte[content.readableBytes()];
                    content.getBytes(content.readerIndex(), data);
                    result = Single.just(data);
                } else {
                    // A non-2xx status, for instance 404, is reported and returned as the error.
                    ErrorCodeException error = new ErrorCodeException(-300002, "AS07220510", response.toString());
                    AppUtils.reportError(error);
                    result = Single.error(error);
                }
                return result;
            }
        case 25:
            {
                int code = response.status().code();
                Single result;
                if (code >= 200 && code < 300) {
                    // Kind 25 passes the whole response on, leaving the caller to read its
                    // content.
                    result = Single.just(response);
                } else {
                    ErrorCodeException error = new ErrorCodeException(-300002, "CS07262318", response.toString());
                    AppUtils.reportError(error);
                    result = Single.error(error);
                }
                return result;
            }
        case 26:
            {
                int code = response.status().code();
                // Built before the status check, but used only when the status falls outside 2xx.
                ErrorCodeException error = new ErrorCodeException(-300002, "TRS07271236", response.toString());
                Single result;
                if (code >= 200 && code < 300) {
                    result = Single.just(response);
                } else {
                    // A 501 is logged as a warning that audio flush is unsupported, and other
                    // failures as errors. Neither path calls reportError, unlike the other kinds,
                    // and both still return the error.
                    if (code == 501) {
                        AppUtils.logWarning("TRS07271236", "FlushAudio Not Supported");
                    } else {
                        AppUtils.logError(error, "TRS07271236");
                    }

                    result = Single.error(error);
                }
                return result;
            }
        default:
            {
                int code = response.status().code();
                Single result;
                if (code >= 200 && code < 300) {
                    result = Single.just(response);
                } else {
                    ErrorCodeException error = new ErrorCodeException(-300002, "TRS07271236", response.toString());
                    AppUtils.reportError(error);
                    result = Single.error(error);
                }
                return result;
            }
        }
    }

    /**
     * Registry creates fresh key data from the template, newOutputKey gives it an id unused in the
     * builder, and the key is appended. Holding this lock across both steps keeps another addKey
     * from taking the same id between the check and the add.
     */
    public final void addKey(KeyTemplate template) throws GeneralSecurityException {
        synchronized(this) {
            Keyset.Key entry = this.newOutputKey(Registry.newKeyData(template), template.getOutputPrefixType());
            Keyset.Builder builder = (Keyset.Builder)this.payload;
            builder.addKey(entry);
        }
    }

    public final Keyset.Key newOutputKey(KeyData keyData, OutputPrefixType prefixType) throws GeneralSecurityException {
        synchronized(this) {
            int keyId;
            // Draws random ids until one is not in the keyset. Java monitors are reentrant, so the
            // nested locks on this and the synchronized containsKeyId do not block.
            do {
                synchronized(this) {
                    keyId = Util.randKeyId();
                }
            } while(this.containsKeyId(keyId));

            // UNKNOWN_PREFIX is rejected after an id is drawn, so no key is built for it.
            if (prefixType == OutputPrefixType.UNKNOWN_PREFIX) {
                throw new GeneralSecurityException("unknown output prefix type");
            }

            Keyset.Key.Builder keyBuilder = Keyset.Key.newBuilder();
            keyBuilder.setKeyData(keyData);
            keyBuilder.setKeyId(keyId);
            // New keys start ENABLED; this method does not make the key primary.
            keyBuilder.setStatus(KeyStatusType.ENABLED);
            keyBuilder.setOutputPrefixType(prefixType);
            Keyset.Key key = keyBuilder.build();
            return key;
        }
    }

    // Reed-Solomon error correction: fixes the received codewords in place using twoS syndromes.
    public final void decode(int twoS, int[] received) throws CorrectionException {
        // coefficients starts as received and is replaced only when leading zeros are trimmed;
        // received keeps its full length for locating positions at the end.
        int[] coefficients = received;
        GaloisField field = (GaloisField) this.payload;
        if (received.length == 0) {
            throw new IllegalArgumentException();
        }
        int length = received.length;
        // Index into the error lists, used only by the correction loop at the end.
        int errorIndex = 0;
        // Drops leading zeros so that coefficients[0] is the highest nonzero term. Example: [0, 0,
        // 5, 3] becomes [5, 3]; an all-zero input becomes the single term [0].
        if (length > 1 && received[0] == 0) {
            int firstNonZero;
            for (firstNonZero = 1; firstNonZero < length && received[firstNonZero] == 0; firstNonZero++) {}
            if (firstNonZero == length) {
                coefficients = new int[]{0};
            } else {
                int trimmedLength = length - firstNonZero;
                coefficients = new int[trimmedLength];
                System.arraycopy(received, firstNonZero, coefficients, 0, trimmedLength);
            }
        }
        int[] syndromes = new int[twoS];
        boolean noError = true;
        // Syndrome i is the codeword evaluated at the field's exp-table entry for generatorBase +
        // i. It is stored in reverse, so syndromes[0] is the highest-degree coefficient of the
        // syndrome polynomial.
        for (int i = 0; i < twoS; i++) {
            GaloisField current = (GaloisField) this.payload;
            int point = current.expTable[current.generatorBase + i];
            int evaluation;
            // At point 0 only the constant term survives, and that is the last coefficient.
            if (point == 0) {
                evaluation = coefficients[coefficients.length - 1];
            } else if (point == 1) {
                int count = coefficients.length;
                evaluation = 0;
                for (int j = 0; j < count; j++) {
                    int coefficient = coefficients[j];
                    GaloisField shared = GaloisField.DEFAULT;
                    evaluation ^= coefficient;
                }
            } else {
                // Horner's rule: multiply the running value by the point and add the next
                // coefficient, highest degree first.
                evaluation = coefficients[0];
                int count = coefficients.length;
                for (int j = 1; j < count; j++) {
                    evaluation = field.multiply(point, evaluation) ^ coefficients[j];
                }
            }
            syndromes[twoS - 1 - i] = evaluation;
            if (evaluation != 0) {
                noError = false;
            }
        }
        // All syndromes zero means a valid codeword, so received is left unchanged; twoS of 0
        // always lands here.
        if (noError) {
            return;
        }
        // Extended Euclid on x^twoS and the syndrome polynomial. The conditional swap and the swap
        // at the top of the loop together leave r as the higher-degree polynomial, to be divided
        // by rLast.
        FieldPolynomial rLast = new FieldPolynomial((GaloisField) this.payload, syndromes);
        FieldPolynomial r = ((GaloisField) this.payload).buildMonomial(twoS, 1);
        if (r.getDegree() >= rLast.getDegree()) {
            FieldPolynomial swap = r;
            r = rLast;
            rLast = swap;
        }
        GaloisField base = (GaloisField) this.payload;
        // The t values track the multiplier of the syndrome polynomial, starting from 0 and 1; on
        // exit tLast is the unnormalised error locator and rLast the evaluator.
        FieldPolynomial tLast = base.zero;
        FieldPolynomial t = base.one;
        while (true) {
            FieldPolynomial swap = r;
            r = rLast;
            rLast = swap;
            FieldPolynomial tLastLast = tLast;
            tLast = t;
            // Stops once the remainder's degree is below twoS / 2, the most errors twoS syndromes
            // can correct. Example: twoS = 8 stops at degree 3 or lower.
            if (rLast.getDegree() * 2 < twoS) {
                break;
            }
            // A zero divisor means the syndromes cannot come from a correctable codeword.
            if (rLast.isZero()) {
                throw new CorrectionException("r_{i-1} was zero");
            }
            FieldPolynomial quotient = ((GaloisField) this.payload).zero;
            int leadingTerm = rLast.getCoefficient(rLast.getDegree());
            int leadingTermInverse = ((GaloisField) this.payload).inverse(leadingTerm);
            int degreeDiff;
            int scale;
            // Long division: each step scales rLast by lead(r) / lead(rLast) and shifts it by the
            // degree gap to cancel r's leading term, adding the same monomial to the quotient,
            // until r drops below rLast's degree.
            for (; r.getDegree() >= rLast.getDegree() && !r.isZero(); r = r.addOrSubtract(rLast.multiplyByMonomial(degreeDiff, scale))) {
                degreeDiff = r.getDegree() - rLast.getDegree();
                scale = ((GaloisField) this.payload).multiply(r.getCoefficient(r.getDegree()), leadingTermInverse);
                quotient = quotient.addOrSubtract(((GaloisField) this.payload).buildMonomial(degreeDiff, scale));
            }
            // t_i = q * t_{i-1} + t_{i-2}; plus and minus coincide in characteristic two.
            t = quotient.multiply(tLast).addOrSubtract(tLastLast);
            // Guards the invariant that each division strictly lowers the remainder's degree,
            // which termination of the outer loop depends on.
            if (r.getDegree() >= rLast.getDegree()) {
                throw new IllegalStateException("Division algorithm failed to reduce polynomial? r: " + r
                        + ", rLast: " + rLast);
            }
        }
        // Sigma's constant term must be nonzero to be scaled to 1; zero means there is no valid
        // locator.
        int sigmaTildeAtZero = tLast.getCoefficient(0);
        if (sigmaTildeAtZero == 0) {
            throw new CorrectionException("sigmaTilde(0) was zero");
        }
        FieldPolynomial[] sigmaOmega = new FieldPolynomial[2];
        int inverse = ((GaloisField) this.payload).inverse(sigmaTildeAtZero);
        // Dividing both by sigmaTilde(0) normalises the locator so that sigma(0) = 1, and keeps
        // omega consistent with it.
        sigmaOmega[0] = tLast.times(inverse);
        sigmaOmega[1] = rLast.times(inverse);
        FieldPolynomial sigma = sigmaOmega[0];
        FieldPolynomial omega = sigmaOmega[1];
        // The locator's degree is the number of errors; degree 0 yields no locations and nothing
        // is changed.
        int numErrors = sigma.getDegree();
        int[] errorLocations;
        // With one error, sigma(x) = 1 + X x, so the location X is read straight from the x
        // coefficient without a search.
        if (numErrors == 1) {
            errorLocations = new int[]{sigma.getCoefficient(1)};
        } else {
            errorLocations = new int[numErrors];
            int found = 0;
            // Chien search: each nonzero field element i is tried, and each root gives a location
            // as its inverse. The search stops early once numErrors roots are found.
            for (int i = 1; i < ((GaloisField) this.payload).size && found < numErrors; i++) {
                if (sigma.evaluateAt(i) == 0) {
                    errorLocations[found] = ((GaloisField) this.payload).inverse(i);
                    found++;
                }
            }
            // Fewer roots than the degree means more errors than can be corrected.
            if (found != numErrors) {
                throw new CorrectionException("Error locator degree does not match number of roots");
            }
        }
        int locationCount = errorLocations.length;
        int[] errorMagnitudes = new int[locationCount];
        // Forney's formula: magnitude i is omega(X_i^-1) divided by the product, over j != i, of
        // (1 + X_j X_i^-1).
        for (int i = 0; i < locationCount; i++) {
            int locationInverse = ((GaloisField) this.payload).inverse(errorLocations[i]);
            int denominator = 1;
            for (int j = 0; j < locationCount; j++) {
                if (i != j) {
                    int term = ((GaloisField) this.payload).multiply(errorLocations[j], locationInverse);
                    // Adding 1 in this field flips the lowest bit, the same as term ^ 1. Example:
                    // term 6 gives 7, and term 7 gives 6.
                    int termPlusOne = (term & 1) == 0 ? term | 1 : term & ~1;
                    denominator = ((GaloisField) this.payload).multiply(denominator, termPlusOne);
                }
            }
            int magnitude = errorMagnitudes[i] = ((GaloisField) this.payload).multiply(omega.evaluateAt(locationInverse),
                    ((GaloisField) this.payload).inverse(denominator));
            GaloisField magnitudeField = (GaloisField) this.payload;
            // For a nonzero generator base the magnitude takes an extra factor of X_i^-1; with
            // base 0 the Forney value is used as it is.
            if (magnitudeField.generatorBase != 0) {
                errorMagnitudes[i] = magnitudeField.multiply(magnitude, locationInverse);
            }
        }
        while (errorIndex < errorLocations.length) {
            int lastIndex = received.length - 1;
            GaloisField logField = (GaloisField) this.payload;
            int location = errorLocations[errorIndex];
            // Location 0 has no logarithm and is rejected.
            if (location == 0) {
                logField.getClass();
                throw new IllegalArgumentException();
            }
            // A location's log counts back from the last element of received. Example: 10 elements
            // and log 3 give position 9 - 3 = 6; a log above 9 gives a negative position and a
            // CorrectionException.
            int position = lastIndex - logField.logTable[location];
            if (position < 0) {
                throw new CorrectionException("Bad error location");
            }
            // Correction is XOR, the field's addition, applied in place on the caller's array.
            received[position] ^= errorMagnitudes[errorIndex];
            errorIndex++;
        }
    }

    public final int getFreeSpace() {
        // Clamped at zero: with parentWidth = 100, childWidth = 60 and innerMargin = 50 the result is 0, not -10.
        return Math.max(0, this.getMaxSize() - ((SideSheetBehavior)this.payload).childWidth - ((SideSheetBehavior)this.payload).innerMargin);
    }
    public final int getMaxSize() {
        return ((SideSheetBehavior)this.payload).parentWidth;
    }

    /**
     * Builds a Keyset from the builder's current state on each call, so keys added later need
     * another call; it is locked like addKey, so the build does not overlap a concurrent add.
     */
    public final synchronized KeysetHandle getKeysetHandle() throws GeneralSecurityException {
        return CleartextKeysetHandle.fromKeyset(((Keyset.Builder)this.payload).build());
    }

    /**
     * Linear scan over the builder's keys; an empty keyset returns false.
     */
    public final synchronized boolean containsKeyId(int keyId) {
        Iterator iterator = Collections.unmodifiableList(((Keyset.Builder)this.payload).getKeyList()).iterator();

        while(true) {
            if (!iterator.hasNext()) {
                return false;
            }

            Keyset.Key entry = (Keyset.Key)iterator.next();
            if (entry.getKeyId() == keyId) {
                return true;
            }
        }
    }

    /**
     * Under the decoder's lock, a failure message is sent to the result handler only while the
     * decoder is marked running.
     */
    public final void notifyPreviewFailed() {
        synchronized(((PreviewDecoder)this.payload).lock) {
            if (((PreviewDecoder)this.payload).running) {
                ((PreviewDecoder)this.payload).resultHandler.obtainMessage(R.id.zxing_preview_failed).sendToTarget();
            }

        }
    }

    public final int size2() {
        switch (this.kind) {
        // Kind 10 holds a ByteString and reports its size(). Any other kind is read as ImmutableBytes,
        // as built by wrapKeyBytes.
        case 10:
            return ((ByteString)this.payload).size();
        default:
            return ((Bytes)this.payload).size();
        }
    }

    /**
     * A boolean is a one-byte varint, 1 or 0, under wire type 0.
     */
    public final void writeBoolField(int fieldNumber, boolean value) {
        CodedOutput output = (CodedOutput)this.payload;
        output.writeTag(fieldNumber, 0);
        output.write((byte)(value ? 1 : 0));
    }

    /**
     * Wire type 2: writeBytesNoTag supplies the length-delimited body for the byte string.
     */
    public final void writeBytesField(int fieldNumber, ByteString value) {
        CodedOutput output = (CodedOutput)this.payload;
        output.writeTag(fieldNumber, 2);
        output.writeBytesNoTag(value);
    }

    /**
     * Written as fixed64; the raw bits keep the exact IEEE 754 pattern, NaN payloads included.
     */
    public final void writeDoubleField(int fieldNumber, double value) {
        CodedOutput output = (CodedOutput)this.payload;
        output.getClass();
        output.writeFixed64(fieldNumber, Double.doubleToRawLongBits(value));
    }

    /**
     * Written by writeInt32NoTag, as in writeInt32Field and writeEnumField, so all three produce
     * identical bytes for the same value.
     */
    public final void writeUInt32Field(int fieldNumber, int value) {
        CodedOutput output = (CodedOutput)this.payload;
        output.writeTag(fieldNumber, 0);
        output.writeInt32NoTag(value);
    }

    public final void writeFixed32Field(int fieldNumber, int value) {
        ((CodedOutput)this.payload).writeFixed32(fieldNumber, value);
    }

    public final void writeFixed64Value(int fieldNumber, long value) {
        ((CodedOutput)this.payload).writeFixed64(fieldNumber, value);
    }

    /**
     * Parameters come as value then field number, unlike the other writers; the float's raw 32
     * bits go out as fixed32.
     */
    public final void writeFloatField(float value, int fieldNumber) {
        CodedOutput output = (CodedOutput)this.payload;
        output.getClass();
        output.writeFixed32(fieldNumber, Float.floatToRawIntBits(value));
    }

    /**
     * A group is bracketed by a start tag (wire type 3) and an end tag (wire type 4) with the same
     * field number and no length prefix; the schema writes the body in between through the
     * output's wrapper.
     */
    public final void writeGroupField(int fieldNumber, Schema schema, Object message) {
        CodedOutput output = (CodedOutput)this.payload;
        protolite.Message group = (protolite.Message)message;
        output.writeTag(fieldNumber, 3);
        schema.writeTo(group, output.wrapper);
        output.writeTag(fieldNumber, 4);
    }

    public final void writeEnumField(int fieldNumber, int value) {
        CodedOutput output = (CodedOutput)this.payload;
        output.writeTag(fieldNumber, 0);
        output.writeInt32NoTag(value);
    }

    public final void writeUInt64Field(int fieldNumber, long value) {
        ((CodedOutput)this.payload).writeUInt64(fieldNumber, value);
    }

    /**
     * Wire type 2 needs the length before the body, so the message's serialized size under this
     * schema is written first; what writeTo then emits must match that size for the prefix to
     * describe it.
     */
    public final void writeMessageField(int fieldNumber, Schema schema, Object message) {
        CodedOutput output = (CodedOutput)this.payload;
        protolite.Message value = (protolite.Message)message;
        output.writeTag(fieldNumber, 2);
        output.writeUInt32NoTag(value.getSerializedSize(schema));
        schema.writeTo(value, output.wrapper);
    }

    /**
     * Signed fixed32 shares writeFixed32 with writeFixed32Field; four bytes are written whatever
     * the sign.
     */
    public final void writeSFixed32Field(int fieldNumber, int value) {
        ((CodedOutput)this.payload).writeFixed32(fieldNumber, value);
    }
}
