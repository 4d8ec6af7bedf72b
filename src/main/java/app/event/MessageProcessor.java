/*
 * Handles plist commands from the connected peer and turns them into event-bus posts, key
 * injections and RTSP replies. dispatchCommand maps the command type string to a handler. Every
 * path ends in an RTSP/1.0 200 reply wrapped in a DispatchHolder; for changeModes the reply
 * carries a binary plist of the updated mode info, and otherwise it is empty. HID button reports
 * arrive either inside hidSendReport or as ByteSlice bus events. Both decode bit-fields through
 * processButtonData against layouts held in the shared SessionState. The session, hidSender,
 * calendar and dateFormat fields are assigned from outside and must be set before replies are
 * built or reports decoded.
 */
package app.event;

import org.greenrobot.eventbus.Subscribe;
import app.pc.SessionState;
import app.pc.StateEntry;
import app.pc.StateSnapshot;

import android.content.Intent;

import app.model.NightModeEvent;
import app.model.ByteSlice;
import app.model.EventAccessoryRequest;
import app.model.EventAudioIdle;
import recorder.EncoderSyncRequest;
import app.model.VoiceActionEvent;
import app.model.ModesChangedEvent;
import app.core2.DispatchHolder;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import app.iap.NavBarActionEvent;
import app.iap.NavBarToggleEvent;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import app.input.TouchDispatcher;

import app.util.AppUtils;

import app.logger.Logger;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpMessage;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.ThreadMode;

import app.resources.ResourceEntry;

public final class MessageProcessor {

    /**
     * Together with dateFormat, this gives the Date header of every reply; this class only reads
     * its time and never advances it.
     */
    public GregorianCalendar calendar;
    public SimpleDateFormat dateFormat;
    /**
     * Receives the raw reports whose uuid matches touchUuid, and, through its injector, the key
     * presses decoded from button reports.
     */
    public TouchDispatcher hidSender;
    /**
     * Supplies listenStates and listenPayloads for ByteSlice events, hidButtons and touchUuid for
     * hidSendReport, and modes for resource changes and for the idle check after some keys.
     */
    public SessionState session;

    /**
     * nightMode may be an NSNumber, read through boolValue(), or an NSString whose text must be exactly "yes". Any
     * other type, or a missing key, posts false. Missing params posts nothing.
     */
    public static void handleNightMode(NSDictionary request) {
        // A params value that is not an NSDictionary throws ClassCastException here, outside the
        // try; through dispatchCommand that becomes an empty reply.
        NSDictionary params = (NSDictionary) request.get("params");
        if (params == null) {
            return;
        }
        try {
            NSObject nightMode = params.get("nightMode");
            boolean isNight = false;
            if (nightMode instanceof NSNumber) {
                isNight = ((NSNumber) nightMode).boolValue();
            } else if (nightMode instanceof NSString) {
                String text = ((NSString) nightMode).getContent();
                if ("yes".contentEquals(text)) {
                    isNight = true;
                }
            }
            MainApplication.eventBus.post(new NightModeEvent(isNight));
        } catch (Exception e) {
            AppUtils.logThrowableWithTag(e, "MessageProcessor");
        }
    }

    /**
     * Builds an RTSP/1.0 200 with a Date header and Content-Length 0, wrapped with the same code
     * 14 as handleResourceConstraints but with no snapshot; dispatchCommand returns it for every
     * command except changeModes and on every failure.
     */
    public final DispatchHolder emptyResponse() {
        DefaultHttpMessage response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, HttpResponseStatus.OK);
        response.headers().set("Date", this.dateFormat.format(this.calendar.getTime()));
        response.headers().add("Content-Length", 0);
        return new DispatchHolder(14, response, null);
    }

    /**
     * Runs on the bus's async thread and logs every Throwable, so nothing escapes to the bus.
     * offset is only a key into listenStates and listenPayloads, never an index into data. Bytes are decoded
     * only when the listenStates entry under it equals 1.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onHidButtonEvent(ByteSlice byteSlice) {
        // A null session fails inside the try below and is only logged.
        SessionState state = session;
        byte[] data = byteSlice.data;
        int offset = byteSlice.offset;
        if (data == null || data.length == 0) {
            return;
        }
        try {
            // listenStates values are read as Integers; any other type throws ClassCastException
            // into the catch.
            Object mode = state.listenStates.get(offset);
            if (mode != null && ((Integer) mode).intValue() == 1) {
                // A null payload array for this offset makes processButtonData return without
                // decoding.
                processButtonData(byteSlice.data, (ButtonActionData[]) state.listenPayloads.get(offset));
            }
        } catch (Throwable e) {
            AppUtils.logThrowable("MessageProcessor", e);
        }
    }

    /**
     * Applies each requested resource change to the session link, then answers with the resulting
     * info dict. Missing params or resources give an empty reply without touching state. An entry
     * that is not an NSDictionary throws ClassCastException, which dispatchCommand turns into an empty
     * reply.
     */
    public final DispatchHolder handleResourceConstraints(NSDictionary request) {
        NSDictionary params = (NSDictionary) request.get("params");
        if (params == null) {
            return emptyResponse();
        }
        NSArray resources = (NSArray) params.get("resources");
        if (resources == null) {
            return emptyResponse();
        }
        // info is the session's own snapshot, so the entry changes below alter session state
        // directly.
        StateSnapshot info = session.modes;
        // Over all entries, these flags record whether each resource id appeared and whether any
        // of its entries had transferType 2. They are returned in the snapshot; a repeated id only
        // sets its flag again.
        AtomicBoolean audioRequested = new AtomicBoolean(false);
        AtomicBoolean audioReleased = new AtomicBoolean(false);
        AtomicBoolean screenRequested = new AtomicBoolean(false);
        AtomicBoolean screenReleased = new AtomicBoolean(false);
        // Entries apply in array order, so a later entry for the same resource acts on the state
        // the earlier one left.
        for (NSObject item : resources.getArray()) {
            NSDictionary plistDict = (NSDictionary) item;
            ResourceEntry resourceEntry = new ResourceEntry(2);
            resourceEntry.borrowConstraint = app.util3.AppUtils.getIntValue(plistDict.get("borrowConstraint"));
            resourceEntry.resourceId = app.util3.AppUtils.getIntValue(plistDict.get("resourceID"));
            resourceEntry.takeConstraint = app.util3.AppUtils.getIntValue(plistDict.get("takeConstraint"));
            resourceEntry.transferPriority = app.util3.AppUtils.getIntValue(plistDict.get("transferPriority"));
            resourceEntry.transferType = app.util3.AppUtils.getIntValue(plistDict.get("transferType"));
            AppUtils.logDebug("MessageProcessor", resourceEntry.toString());
            if (resourceEntry.resourceId == 2) {
                audioRequested.set(true);
                if (resourceEntry.transferType == 2) {
                    audioReleased.set(true);
                }
            }
            if (resourceEntry.resourceId == 1) {
                screenRequested.set(true);
                if (resourceEntry.transferType == 2) {
                    screenReleased.set(true);
                }
            }
            // Transfer type 1 sets the entity to 2 with speechMode 2, and type 2 changes only the
            // flags above. Type 3 sets the entity to 2 and leaves speechMode alone. Type 4 keeps
            // mode 1 if speechMode is already 1 and otherwise moves both to 2. Any other type, or
            // an id other than 1 or 2, changes nothing. For example, resource 1 with type 4 while
            // info.fourth has speechMode 3 ends with entity 2 and speechMode 2.
            int resourceId = resourceEntry.resourceId;
            if (resourceId != 1) {
                if (resourceId == 2) {
                    int transferType = resourceEntry.transferType;
                    // Resource 2 acts on info.fifth and resource 1 on info.fourth,
                    // both cast to StateEntry.
                    Object audioEntry = info.fifth;
                    if (transferType != 1) {
                        if (transferType == 2) {
                        } else if (transferType == 3) {
                            ((StateEntry) audioEntry).setEntity(2);
                        } else if (transferType != 4) {
                        } else {
                            StateEntry entity = (StateEntry) audioEntry;
                            if (entity.speechMode == 1) {
                                entity.setEntity(1);
                                entity.speechMode = 1;
                            } else {
                                entity.setEntity(2);
                                entity.speechMode = 2;
                            }
                        }
                    } else {
                        StateEntry entity = (StateEntry) audioEntry;
                        entity.setEntity(2);
                        entity.speechMode = 2;
                    }
                }
            } else {
                int transferType = resourceEntry.transferType;
                Object screenEntry = info.fourth;
                if (transferType != 1) {
                    if (transferType == 2) {
                    } else if (transferType == 3) {
                        ((StateEntry) screenEntry).setEntity(2);
                    } else if (transferType != 4) {
                    } else {
                        StateEntry entity = (StateEntry) screenEntry;
                        if (entity.speechMode == 1) {
                            entity.setEntity(1);
                            entity.speechMode = 1;
                        } else {
                            entity.setEntity(2);
                            entity.speechMode = 2;
                        }
                    }
                } else {
                    StateEntry entity = (StateEntry) screenEntry;
                    entity.setEntity(2);
                    entity.speechMode = 2;
                }
            }
        }
        // Built only after all entries are applied; the same dict goes to the ModesChangedEvent
        // and into the reply body.
        NSDictionary infoData = info.toInfoData();
        MainApplication.eventBus.post(new ModesChangedEvent(infoData));
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, HttpResponseStatus.OK);
        response.headers().set("Date", this.dateFormat.format(this.calendar.getTime()));
        response.headers().set("Content-Type", "application/x-apple-binary-plist");
        NSDictionary body = new NSDictionary();
        body.put("params", infoData);
        body.put("status", 0);
        // If plist serialization fails, the reply still goes out, with an empty body and no
        // Content-Length header.
        try {
            byte[] bytes = BinaryPropertyListWriter.writeToArray(body);
            response.content().writeBytes(bytes);
            response.headers().add("Content-Length", Integer.valueOf(bytes.length));
        } catch (Exception unused) {
        }
        // StateSnapshot serves as a carrier here: fifth holds this processor, first and second
        // hold the flags for resource 1, and third and fourth hold those for resource 2.
        StateSnapshot stateSnapshot = new StateSnapshot();
        stateSnapshot.fifth = this;
        stateSnapshot.first = screenRequested;
        stateSnapshot.second = screenReleased;
        stateSnapshot.third = audioRequested;
        stateSnapshot.fourth = audioReleased;
        return new DispatchHolder(14, response, stateSnapshot);
    }

    /**
     * Each ButtonActionData describes one bit-field: start is its bit position counted from bit 0
     * of data[0], length is its width, max is the value that fires it, and action selects what is
     * sent. For example, start 10 reads data[1] from bit 2.
     */
    public final void processButtonData(byte[] data, ButtonActionData[] arrayOfPdcIap) {
        if (arrayOfPdcIap == null || data == null || data.length < 1) {
            return;
        }
        for (ButtonActionData pdcIap : arrayOfPdcIap) {
            int start = pdcIap.start;
            int byteIndex = start / 8;
            int bitOffset = start % 8;
            // Fields crossing a byte boundary are skipped: start 10 with length 6 ends at bit 7
            // and is read, while length 7 would need bit 8 and is only logged.
            if ((pdcIap.length + bitOffset) - 1 >= 8) {
                AppUtils.logTrace("MessageProcessor", "ButtonHidData start+Length over one byte");
            } else {
                // The byte is shifted, then masked to the field's length, so other bits of the
                // byte are dropped. For example, byte 0xA4 at bitOffset 2 with length 3 gives 1.
                int value = (data[byteIndex] >> bitOffset) & ((1 << pdcIap.length) - 1);
                int action = pdcIap.action;
                // Action 13 fires on any nonzero value; every other action fires only when the
                // field equals max exactly.
                if ((action == 13 ? value > 0 : value == pdcIap.max)) {
                    // Actions shift down by one, so action 2 reaches case 1, while action 1,
                    // action 0 or any action above 13 matches no case and does nothing.
                    int actionIndex = action - 1;
                    SessionState state = session;
                    TouchDispatcher dispatcher = hidSender;
                    switch (actionIndex) {
                        case 1:
                            dispatcher.injector.injectKey(126);
                            // For this key and the two in cases 3 and 4, an EventAudioIdle follows
                            // the key whenever the session modes report no active entity.
                            if (!state.modes.isEntityActive()) {
                                MainApplication.eventBus.post(new EventAudioIdle());
                                break;
                            }
                            break;
                        case 2:
                            dispatcher.injector.injectKey(127);
                            break;
                        case 3:
                            dispatcher.injector.injectKey(87);
                            if (!state.modes.isEntityActive()) {
                                MainApplication.eventBus.post(new EventAudioIdle());
                                break;
                            }
                            break;
                        case 4:
                            dispatcher.injector.injectKey(88);
                            if (!state.modes.isEntityActive()) {
                                MainApplication.eventBus.post(new EventAudioIdle());
                                break;
                            }
                            break;
                        case 5:
                            dispatcher.injector.injectKey(85);
                            break;
                        case 6:
                            dispatcher.injector.injectKey(3);
                            break;
                        case 7:
                            dispatcher.injector.injectKey(4);
                            break;
                        case 8:
                            LorlaNorService.postBroadcast(new Intent("android.intent.action.pc.NAVBAR_START_MAP"));
                            break;
                        case 9:
                            MainApplication.eventBus.post(new NavBarActionEvent());
                            break;
                        case 10:
                            MainApplication.eventBus.post(new NavBarToggleEvent());
                            break;
                        case 11:
                            dispatcher.injector.injectKey(66);
                            break;
                        case 12:
                            // 255 is reachable only for an 8-bit field at bitOffset 0: byte 0xFF
                            // reads as -1, and masking with 255 gives 255.
                            if (value == 1) {
                                dispatcher.injector.injectKey(22);
                                break;
                            } else if (value == 255) {
                                dispatcher.injector.injectKey(21);
                                break;
                            } else {
                                break;
                            }
                    }
                }
            }
        }
    }

    /**
     * A report whose uuid has a button layout in hidButtons is decoded through processButtonData.
     * An unknown uuid is forwarded raw only when it equals state.touchUuid; otherwise the report is
     * dropped. A missing uuid or hidReport also drops it.
     */
    public final void handleHidReport(NSDictionary plistDict) {
        SessionState state = session;
        // A uuid or hidReport of the wrong plist type throws ClassCastException here, which
        // dispatchCommand catches.
        NSString uuidValue = (NSString) plistDict.get("uuid");
        if (uuidValue == null) {
            return;
        }
        String uuid = uuidValue.getContent();
        NSData report = (NSData) plistDict.get("hidReport");
        if (report == null) {
            return;
        }
        boolean known;
        try {
            // The lookup has its own try, so a failure returns before any report bytes are read.
            known = state.hidButtons.containsKey(uuid);
        } catch (Exception e) {
            AppUtils.logThrowableWithTag(e, "MessageProcessor");
            return;
        }

        byte[] reportBytes = report.bytes();
        try {
            if (!known) {
                // uuid is the receiver, so a null touchUuid simply drops the report.
                if (uuid.equals(state.touchUuid)) {
                    hidSender.send(reportBytes);
                }
                return;
            }

            ButtonActionData[] buttons = (ButtonActionData[]) state.hidButtons.get(uuid);
            this.processButtonData(reportBytes, buttons);
        } catch (Exception e) {
            AppUtils.logThrowableWithTag(e, "MessageProcessor");
        }
    }

    /**
     * The type is first mapped to a command number and then branched on. An unknown type leaves
     * -1, and a null type throws in the string switch. Both of these, like any exception from a
     * handler, end in the final empty reply.
     */
    public final DispatchHolder dispatchCommand(NSDictionary plistDict, String type) {
        try {
            int command = -1;
            switch (type) {
                case "changeModes":
                    command = 0;
                    break;
                case "setNightMode":
                    command = 2;
                    break;
                case "forceKeyFrame":
                    command = 5;
                    break;
                case "hidSendReport":
                    command = 3;
                    break;
                case "requestUI":
                    command = 1;
                    break;
                case "requestSiri":
                    command = 4;
                    break;
                default:
                    break;
            }
            switch (command) {
                case 0:
                    return handleResourceConstraints(plistDict);
                case 1: {
                    NSDictionary params = (NSDictionary) plistDict.get("params");
                    // url stays null when params or url is missing, and the EventAccessoryRequest
                    // is still posted.
                    String url = null;
                    if (params != null) {
                        NSString plistString = (NSString) params.get("url");
                        if (plistString != null) {
                            url = plistString.getContent();
                        }
                    }

                    EventAccessoryRequest event = new EventAccessoryRequest();
                    event.action = url;
                    MainApplication.eventBus.post(event);
                    return emptyResponse();
                }
                case 2:
                    handleNightMode(plistDict);
                    return emptyResponse();
                case 3: {
                    this.handleHidReport(plistDict);
                    return emptyResponse();
                }
                case 4: {
                    NSDictionary params = (NSDictionary) plistDict.get("params");
                    if (params != null) {
                        // Without siriAction, num is null, so intValue throws before the post and
                        // the catch leads to the empty reply.
                        NSNumber num = (NSNumber) params.get("siriAction");
                        VoiceActionEvent event = new VoiceActionEvent();
                        event.value = num.intValue();
                        MainApplication.eventBus.post(event);
                    }
                    return emptyResponse();
                }
                case 5: {
                    MainApplication.eventBus.post(new EncoderSyncRequest());
                    return emptyResponse();
                }
            }
        } catch (Exception e) {
            Logger.log("event processor", e);
        }
        return emptyResponse();
    }
}
