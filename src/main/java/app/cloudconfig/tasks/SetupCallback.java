/*
 * Callbacks whose meaning depends on action, with first and second holding the two objects each
 * action needs. In run(), action 0 settles the cloud sync emitter from the success count, and any
 * other action stops a USB tool and sets the USB mode. In accept(), action 1 parses a plist HTTP
 * response and posts one event per listed stream. Action 3 collects ad items and emits them as an
 * array, and any other action checks a device registration code before emitting 0.
 */
package app.cloudconfig.tasks;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import app.model.IntPairWithName;
import app.sls.ErrorCodeException;
import app.jalbevia.SystemUtils;
import app.util.AppUtils;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;
import com.alvanor.backendapi.okcaros.model.LocalAdItem;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import userconfig.handlers.LogBridge;
import userconfig.handlers.LoginStateFunction;

import usbsession.UsbNdkTool;

public final class SetupCallback implements Action, Consumer {
    public final /* synthetic */ int action;
    /**
     * Depending on action, first holds an AtomicInteger, a LogBridge, a List or a UsbNdkTool[],
     * and second holds a SingleEmitter, a String name or a Context.
     */
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;

    public /* synthetic */ SetupCallback(int action, Object first, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override // functions.Consumer
    public final void accept(Object value) throws Exception {
        int action = this.action;
        Object second = this.second;
        Object first = this.first;
        switch (action) {
            case 1:
                String name = (String) second;
                FullHttpResponse fullHttpResponse = (FullHttpResponse) value;
                AppUtils.logDebug("HTS07201758", "SetupStep Http Response in");
                int code = fullHttpResponse.status().code();
                // Any status outside 200 to 299 is reported and parsing is skipped, so no stream
                // events are posted for that response.
                if (code < 200 || code >= 300) {
                    AppUtils.reportError(new ErrorCodeException(-300002, "HTS07201758", fullHttpResponse.toString()));
                    return;
                }
                ByteBuf content = fullHttpResponse.content();
                byte[] body = new byte[content.readableBytes()];
                // getBytes with an explicit index copies the readable bytes without moving the
                // buffer's reader index.
                content.getBytes(content.readerIndex(), body);
                // The body must parse to a plist dictionary with a streams array, and each entry
                // is a dictionary carrying dataPort and type.
                NSArray streams = (NSArray) ((NSDictionary) PropertyListParser.parse(body)).get("streams");
                // Announce every stream listed in the response
                for (NSObject plistValue : streams.getArray()) {
                    NSDictionary stream = (NSDictionary) plistValue;
                    int dataPort = app.util3.AppUtils.getIntValue(stream.get("dataPort"));
                    int streamType = app.util3.AppUtils.getIntValue(stream.get("type"));
                    AppUtils.logDebug("HTS07201758", String.format("Found Stream, type:%d dataPort:%d", Integer.valueOf(streamType), Integer.valueOf(dataPort)));
                    IntPairWithName intPairWithName = new IntPairWithName();
                    intPairWithName.first = dataPort;
                    intPairWithName.second = streamType;
                    // Every event from one response carries the same name taken from second.
                    intPairWithName.name = name;
                    MainApplication.eventBus.post(intPairWithName);
                }
                return;
            case 3:
                // Items are appended to the list in first, so if that list is reused across calls
                // the emitted array also holds earlier items.
                for (LocalAdItem localAdItem : (List<LocalAdItem>) value) {
                    ((List) first).add(localAdItem);
                }
                List list = (List) first;
                LocalAdItem[] localAdItemArr = (LocalAdItem[]) list.toArray(new LocalAdItem[list.size()]);
                ((SingleEmitter) second).onSuccess(localAdItemArr);
                return;
            default:
                LoginStateFunction loginStateFunction = (LoginStateFunction) ((LogBridge) first).target;
                SingleEmitter target = (SingleEmitter) second;
                // Example: a stored code that differs from the new response's code clears the
                // registration; a null stored registration skips the check, and onSuccess(0)
                // follows in every case.
                DeviceRegisterRes deviceRegisterRes = loginStateFunction.activity.registerRes;
                // Drop the stored registration when the server returns a different code
                if (deviceRegisterRes != null && !deviceRegisterRes.code.equals(((DeviceRegisterRes) value).code)) {
                    loginStateFunction.activity.clearRegistration();
                }
                target.onSuccess(0);
                return;
        }
    }

    @Override // functions.Action
    public final void run() {
        int action = this.action;
        Object second = this.second;
        Object first = this.first;
        switch (action) {
            // doFinally calls this after the merge's terminal event has reached the counting
            // subscriber, so the count is final here.
            case 0:
                AtomicInteger atomicInteger = (AtomicInteger) first;
                SingleEmitter target = (SingleEmitter) second;
                int i2 = CloudConfigService.SYNC_CLOUD_CONFIG_CODE;
                // Both sync steps have to succeed
                if (atomicInteger.get() == 2) {
                    target.onSuccess(Boolean.TRUE);
                    return;
                }
                // Example: logged out with needUploaded at zero, the config step counts 1 and the
                // push fails, so the count is 1 and an error is emitted; the isDisposed check
                // skips signalling a Single that is already disposed.
                SingleEmitter emitter = (SingleEmitter) target;
                if (!emitter.isDisposed()) {
                    emitter.onError(new Exception("startCloudDataSyncMain error"));
                    return;
                }
                return;
            default:
                UsbNdkTool[] usbNdkToolArr = (UsbNdkTool[]) first;
                Context context = (Context) second;
                // Only the array's first slot is read, and an empty slot skips the stop.
                UsbNdkTool usbNdkTool = usbNdkToolArr[0];
                if (usbNdkTool != null) {
                    usbNdkTool.stop();
                }
                // The mode is set after the stop step, whether or not a tool was present.
                if (SystemUtils.isUsbConnected(context)) {
                    SystemUtils.setUsbMode(1, context);
                    return;
                } else {
                    SystemUtils.setUsbMode(0, context);
                    return;
                }
        }
    }
}
