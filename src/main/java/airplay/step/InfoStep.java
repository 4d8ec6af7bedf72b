/*
 * Sends an RTSP GET /info request and turns the reply, a property-list dictionary, into device and
 * screen settings for the session. subscribe builds the request and hands the shared InfoStepState
 * to the manager's sendQueue, and apply then receives the response. apply fills DeviceInfo with
 * audio formats, displays, mode and resource states, night mode and HID data. From the first
 * display it works out pixel size, physical size, density, scale and frame rate, and it also picks
 * an audio sample rate. It stores the results in SessionState and LocalConfig, posts display-size
 * and night-mode events, and passes the response on, or fails with an error Single.
 */
package airplay.step;

import app.zenmeren.BaseSession;
import app.zenmeren.CarConnectionController;
import app.core2.DispatchHolder;
import org.greenrobot.eventbus.EventBus;
import app.model.NightModeEvent;
import app.model.EventDisplaySize;
import app.pc.DeviceInfo;
import app.pc.DisplayInfo;
import app.pc.ResourceState;
import app.pc.SessionState;
import app.pc.StateEntry;
import app.sls.ErrorCodeException;
import app.util3.AppUtils;
import io.reactivex.rxjava3.functions.Function;

import crypto.MergedHolder;

import app.pc.AudioCapability;
import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspVersions;

import app.logger.Logger;

import com.dd.plist.PropertyListParser;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import app.resources.ResourceEntry;

import io.reactivex.rxjava3.core.SingleEmitter;
import holders.HidDevice;


/**
 * One instance does both halves of the exchange, building and queuing the request in subscribe and
 * checking the reply in apply, and both work on the same InfoStepState.
 */
public final class InfoStep implements Function, SingleOnSubscribe {
    /**
     * Shared with the send path: subscribe writes result and request into it, and apply reads its
     * state and manager.
     */
    public final InfoStepState session;

    public InfoStep(InfoStepState infoStepState) {
        this.session = infoStepState;
    }

    @Override // core.SingleOnSubscribe
    public final void subscribe(SingleEmitter emitter) {
        InfoStepState infoStepState = this.session;
        // The emitter and the request are set on the state before it is queued, so both are in
        // place by the time the queued entry is taken off sendQueue.
        infoStepState.result = emitter;

        // The CSeq header takes the manager's next sequence number, so each request carries its
        // own number.
        int nextSequence = infoStepState.manager.nextSequence();

        DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, HttpMethod.GET, "/info");
        request.headers().add("CSeq", Integer.valueOf(nextSequence));
        request.headers().add("User-Agent", "AirPlay/420.5");
        request.headers().add("X-Apple-ProtocolVersion", "1");
        infoStepState.request = request;

        // subscribe does no I/O itself; it returns once the state is queued, and the reply is
        // later handled by apply.
        infoStepState.manager.sendQueue.offer(infoStepState);
    }

    @Override // functions.Function
    public final Object apply(Object response) {
        FullHttpResponse fullHttpResponse = (FullHttpResponse) response;
        Single error;

        int statusCode = fullHttpResponse.status().code();

        // Only 2xx statuses pass, so 200 and 204 go on while 301 or 404 are reported with the
        // error code and fail the step.
        if (statusCode < 200 || statusCode >= 300) {
            ErrorCodeException errorCodeException = new ErrorCodeException(-300002, "InfoStep", fullHttpResponse.toString());
            app.util.AppUtils.reportError(errorCodeException);
            error = Single.error(errorCodeException);
        } else {
            ByteBuf content = fullHttpResponse.content();

            // A missing or zero-length body fails with "info msg content empty" in the else branch
            // further down.
            if (content != null && content.readableBytes() != 0) {
                byte[] body = new byte[content.readableBytes()];

                // readBytes advances the buffer's reader index, so this copy is the only read of
                // the body.
                content.readBytes(body);

                SessionState sessionState = session.state;
                BaseSession baseSession = session.manager;
                DeviceInfo deviceInfo = sessionState.deviceInfo;

                try {
                    // If the root is not a dictionary, the cast throws. The outer catch logs it
                    // and control falls through to the displays check.
                    NSDictionary root = (NSDictionary) PropertyListParser.parse(body);

                    // Each section has its own try, so a malformed section is only logged and the
                    // sections after it still run.
                    try {
                        NSArray audioFormats = (NSArray) root.get("audioFormats");

                        if (audioFormats != null) {
                            NSObject[] formatItems = audioFormats.getArray();
                            int length = formatItems.length;

                            if (length > 0) {
                                // The array is replaced only when the list has entries, so an
                                // empty list leaves any earlier capabilities as they were.
                                deviceInfo.capabilities = new AudioCapability[length];

                                for (int i = 0; i < length; i++) {
                                    NSDictionary formatMap = (NSDictionary) formatItems[i];
                                    AudioCapability format = new AudioCapability();

                                    deviceInfo.capabilities[i] = format;

                                    format.inputFormats = AppUtils.getIntValue(formatMap.get("audioInputFormats"));
                                    format.outputFormats = AppUtils.getIntValue(formatMap.get("audioOutputFormats"));
                                    format.type = AppUtils.getIntValue(formatMap.get("type"));
                                    format.audioType = AppUtils.getStringValue(formatMap.get("audioType"));

                                    // Only entries of type 100 touch the sample-rate flags, and
                                    // the flags are only ever set true here, never cleared. For
                                    // example, outputFormats 0x8800 sets both flags.
                                    if (format.type == 100) {
                                        // output format flags: 0x800 allows 44100 Hz, 0x8000 allows 48000 Hz
                                        if ((format.outputFormats & 0x800) == 2048) {
                                            deviceInfo.supports44100 = true;
                                        }

                                        if ((format.outputFormats & 0x8000) == 32768) {
                                            deviceInfo.supports48000 = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.log("InfoStep", t);
                    }

                    try {
                        NSArray displays = (NSArray) root.get("displays");

                        if (displays != null) {
                            NSObject[] displayItems = displays.getArray();
                            int displayCount = displayItems.length;

                            if (displayCount > 0) {
                                // Displays follow the same pattern: a new array is made only for a
                                // non-empty list, and each slot is filled in order.
                                deviceInfo.displays = new DisplayInfo[displayCount];

                                for (int i = 0; i < displayCount; i++) {
                                    NSDictionary displayMap = (NSDictionary) displayItems[i];
                                    DisplayInfo displayInfo = new DisplayInfo();

                                    deviceInfo.displays[i] = displayInfo;

                                    NSObject features = displayMap.get("features");

                                    // A missing features key is stored as -255. A present value
                                    // has to be an NSNumber, or the cast throws and ends the
                                    // displays section.
                                    displayInfo.features = features == null ? -255L : ((NSNumber) features).longValue();
                                    displayInfo.uuid = AppUtils.getStringValue(displayMap.get("uuid"));
                                    displayInfo.heightPhysical = AppUtils.getIntValue(displayMap.get("heightPhysical"));
                                    displayInfo.heightPixels = AppUtils.getIntValue(displayMap.get("heightPixels"));
                                    displayInfo.maxFps = AppUtils.getIntValue(displayMap.get("maxFPS"));
                                    displayInfo.widthPhysical = AppUtils.getIntValue(displayMap.get("widthPhysical"));
                                    displayInfo.widthPixels = AppUtils.getIntValue(displayMap.get("widthPixels"));

                                    // In debug mode, each parsed display is logged.
                                    if (MainApplication.isDebugMode(baseSession.connectService)) {
                                        app.util.AppUtils.logDebug("InfoStep", "displayInfo:" + deviceInfo.displays[i]);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.log("InfoStep", t);
                    }

                    NSObject oemIcon = root.get("oemIcon");

                    if (oemIcon != null) {
                        NSData iconData = (NSData) oemIcon;
                    }

                    // The lines from here through the head-unit statics sit in the outer try only.
                    // An exception here skips every section after it, although the displays check
                    // still runs.
                    deviceInfo.oemIconLabel = AppUtils.getStringValue(root.get("oemIconLabel"));

                    // The manufacturer and model go into static fields on CarConnectionController,
                    // where other code can read them outside this session.
                    CarConnectionController.headUnitManufacturer = deviceInfo.getManufacturer();
                    CarConnectionController.headUnitModel = deviceInfo.getModel();

                    try {
                        NSArray hidDevices = (NSArray) root.get("hidDevices");

                        if (hidDevices != null) {
                            NSObject[] hidItems = hidDevices.getArray();
                            int hidCount = hidItems.length;

                            if (hidCount > 0) {
                                // The array is sized to the list, and each slot gets a new
                                // HidDevice.
                                deviceInfo.hidDevices = new HidDevice[hidCount];

                                for (int i = 0; i < hidCount; i++) {
                                    NSDictionary hidMap = (NSDictionary) hidItems[i];
                                    HidDevice hidDevice = new HidDevice();

                                    deviceInfo.hidDevices[i] = hidDevice;

                                    AppUtils.getStringValue(hidMap.get("displayUUID"));
                                    AppUtils.getStringValue(hidMap.get("name"));
                                    AppUtils.getStringValue(hidMap.get("uuid"));

                                    try {
                                        byte[] descriptor = ((NSData) hidMap.get("hidDescriptor")).bytes();

                                        byte[] descriptorCopy = new byte[descriptor.length];

                                        int descriptorLength = descriptor.length;

                                        try {
                                            System.arraycopy(descriptor, 0, descriptorCopy, 0, descriptorLength);
                                        } catch (Exception ignored) {
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    AppUtils.getIntValue(hidMap.get("hidCountryCode"));
                                    AppUtils.getIntValue(hidMap.get("hidProductID"));
                                    AppUtils.getIntValue(hidMap.get("hidVendorID"));
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.log("InfoStep", t);
                    }

                    try {
                        // A missing modes key leaves modeStates untouched. A value that is not a
                        // dictionary throws, and the catch below logs it.
                        NSDictionary modes = (NSDictionary) root.get("modes");

                        if (modes != null) {
                            // Whenever modes is present, modeStates is replaced with a new
                            // holder, even if appStates and resources are both absent.
                            deviceInfo.modeStates = new DispatchHolder(12, 0);

                            NSArray appStates = (NSArray) modes.get("appStates");

                            if (appStates != null) {
                                NSObject[] stateItems = appStates.getArray();
                                int stateCount = stateItems.length;

                                if (stateCount > 0) {
                                    // The primary array is allocated only when appStates has
                                    // entries. Each entry is a StateEntry built from one
                                    // dictionary.
                                    deviceInfo.modeStates.primary = new StateEntry[stateCount];

                                    for (int i = 0; i < stateCount; i++) {
                                        NSDictionary stateMap = (NSDictionary) stateItems[i];
                                        StateEntry stateEntry = new StateEntry(1);

                                        ((StateEntry[]) deviceInfo.modeStates.primary)[i] = stateEntry;

                                        stateEntry.mode = AppUtils.getIntValue(stateMap.get("appStateID"));
                                        stateEntry.appStateId = AppUtils.getIntValue(stateMap.get("state"));
                                        stateEntry.entity = AppUtils.getIntValue(stateMap.get("speechMode"));
                                        stateEntry.speechMode = AppUtils.getIntValue(stateMap.get("entity"));
                                    }
                                }
                            }

                            NSArray resources = (NSArray) modes.get("resources");

                            if (resources != null) {
                                NSObject[] resourceItems = resources.getArray();
                                int resourceCount = resourceItems.length;

                                if (resourceCount > 0) {
                                    deviceInfo.modeStates.secondary = new AppUtils[resourceCount];

                                    for (int i = 0; i < resourceCount; i++) {
                                        NSDictionary resourceMap = (NSDictionary) resourceItems[i];
                                        // The resource ID chooses which slot of resourceStates is
                                        // written. IDs other than 1 and 2 are skipped.
                                        int resourceId = AppUtils.getIntValue(resourceMap.get("resourceID"));

                                        // Resource 1 fills resourceStates.secondary and resource 2
                                        // fills resourceStates.primary. Both slots must already hold a
                                        // ResourceState, and any other ID is ignored.
                                        DispatchHolder dispatchHolder = deviceInfo.resourceStates;

                                        if (resourceId == 1) {
                                            ResourceState resourceState = (ResourceState) dispatchHolder.secondary;

                                            resourceState.resourceID = resourceId;

                                            NSObject transferType = resourceMap.get("transferType");

                                            // Missing keys take defaults: transferType becomes 1
                                            // and the four constraint and priority values become
                                            // 100. A present value that is not an NSNumber throws
                                            // and ends the modes section.
                                            resourceState.transferType = transferType == null ? 1 : ((NSNumber) transferType).intValue();

                                            NSObject takeConstraint = resourceMap.get("takeConstraint");

                                            resourceState.takeConstraint = takeConstraint == null ? 100 : ((NSNumber) takeConstraint).intValue();

                                            NSObject borrowConstraint = resourceMap.get("borrowConstraint");

                                            resourceState.borrowConstraint = borrowConstraint == null ? 100 : ((NSNumber) borrowConstraint).intValue();

                                            NSObject unborrowConstraint = resourceMap.get("unborrowConstraint");

                                            resourceState.unborrowConstraint = unborrowConstraint == null ? 100 : ((NSNumber) unborrowConstraint).intValue();

                                            NSObject transferPriority = resourceMap.get("transferPriority");

                                            resourceState.transferPriority = transferPriority == null ? 100 : ((NSNumber) transferPriority).intValue();
                                        } else if (resourceId == 2) {
                                            // This branch matches the resource-1 branch above,
                                            // with the same defaults, but writes into the primary
                                            // slot.
                                            ResourceState resourceState = (ResourceState) dispatchHolder.primary;

                                            resourceState.resourceID = resourceId;

                                            NSObject transferType = resourceMap.get("transferType");

                                            resourceState.transferType = transferType == null ? 1 : ((NSNumber) transferType).intValue();

                                            NSObject takeConstraint = resourceMap.get("takeConstraint");

                                            resourceState.takeConstraint = takeConstraint == null ? 100 : ((NSNumber) takeConstraint).intValue();

                                            NSObject borrowConstraint = resourceMap.get("borrowConstraint");

                                            resourceState.borrowConstraint = borrowConstraint == null ? 100 : ((NSNumber) borrowConstraint).intValue();

                                            NSObject unborrowConstraint = resourceMap.get("unborrowConstraint");

                                            resourceState.unborrowConstraint = unborrowConstraint == null ? 100 : ((NSNumber) unborrowConstraint).intValue();

                                            NSObject transferPriority = resourceMap.get("transferPriority");

                                            resourceState.transferPriority = transferPriority == null ? 100 : ((NSNumber) transferPriority).intValue();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.log("InfoStep", t);
                    }

                    try {
                        NSObject nightMode = root.get("nightMode");

                        // Night mode defaults to off, so an absent key still stores 0.
                        boolean nightModeOn = false;

                        if (nightMode != null) {
                            // An NSNumber is read as a boolean. For strings, "yes" and "1" mean on
                            // and everything else means off; for example "true" is logged as
                            // unknown and counts as off. Any other type is logged and counts as
                            // off.
                            if (nightMode instanceof NSNumber) {
                                nightModeOn = ((NSNumber) nightMode).boolValue();
                            } else if (nightMode instanceof NSString) {
                                String value = ((NSString) nightMode).getContent();
                                if (!value.equals("yes") && !value.equals("no") && !value.equals("1") && !value.equals("0")) {
                                    app.util.AppUtils.logTrace("InfoStep", "nightMode unknow value:" + nightMode);
                                }
                                if ("yes".equals(value) || "1".equals(value)) {
                                    nightModeOn = true;
                                } else {
                                    nightModeOn = false;
                                }
                            } else {
                                app.util.AppUtils.logTrace("InfoStep", "nightMode unkonw type:" + nightMode.getClass());
                            }
                        }

                        // nightMode holds the night-mode flag as 1 or 0, and it is posted as
                        // a NightModeEvent at the end.
                        deviceInfo.nightMode = nightModeOn ? 1 : 0;
                    } catch (Throwable t) {
                        Logger.log("InfoStep", t);
                    }

                    try {
                        // This second pass over hidDevices sorts each entry by the usage page its
                        // descriptor starts with. An entry without uuid or hidDescriptor throws,
                        // which stops the loop for the entries after it, and the catch below logs
                        // it.
                        NSArray hidDescriptors = (NSArray) root.get("hidDevices");

                        if (hidDescriptors != null) {
                            NSObject[] descriptorItems = hidDescriptors.getArray();

                            for (NSObject item : descriptorItems) {
                                NSDictionary hidMap = (NSDictionary) item;

                                NSData descriptorData = (NSData) hidMap.get("hidDescriptor");
                                String uuid = ((NSString) hidMap.get("uuid")).getContent();

                                byte[] descriptor = descriptorData.bytes();

                                // At least two bytes are needed to read the Usage Page item, so
                                // shorter descriptors are skipped.
                                if (descriptor == null || descriptor.length < 2) {
                                    continue;
                                }

                                // the descriptor starts with a Usage Page item (0x05); page 0x0D is the touch digitizer
                                if ((descriptor[0] == 5 && descriptor[1] == 12) || (descriptor[0] == 5 && descriptor[1] == 1)) {
                                    // Pages 0x0C, 0x01 and 0x0B are parsed into hidButtons keyed
                                    // by uuid. A repeated uuid replaces the earlier entry.
                                    sessionState.hidButtons.put(uuid, AppUtils.parseReportDescriptor(descriptor));
                                } else if (descriptor[0] == 5 && descriptor[1] == 13) {
                                    // Only the first digitizer is taken; once touchUuid holds a uuid,
                                    // later ones are ignored.
                                    if (sessionState.touchUuid == null) {
                                        sessionState.touchUuid = uuid;

                                        // The parsed digitizer descriptors are stored even when
                                        // the result is null or empty.
                                        MergedHolder[] touchDescriptors = AppUtils.parseDescriptors(descriptor);

                                        sessionState.touchDescriptors = touchDescriptors;

                                        if (touchDescriptors != null && touchDescriptors.length > 0) {
                                            MergedHolder lastDescriptor = touchDescriptors[touchDescriptors.length - 1];

                                            // touchValueY and touchValueX come from the last parsed descriptor
                                            // entry. A null or empty result leaves them unchanged.
                                            sessionState.touchValueY = ((ResourceEntry) lastDescriptor.second).value;
                                            sessionState.touchValueX = ((ResourceEntry) lastDescriptor.first).value;
                                        }
                                    }
                                } else if (descriptor[0] == 5 && descriptor[1] == 11) {
                                    sessionState.hidButtons.put(uuid, AppUtils.parseReportDescriptor(descriptor));
                                }
                            }
                        }
                    } catch (Throwable t) {
                        app.util.AppUtils.logThrowableWithTag(t, "InfoStep");
                    }

                } catch (Throwable t) {
                    app.util.AppUtils.logThrowableWithTag(t, "InfoStep");
                }

                // A first display is required. With no displays, or if the displays section
                // failed, the step errors out, even though fields parsed earlier are already
                // stored.
                if (deviceInfo.displays == null || deviceInfo.displays.length == 0 || deviceInfo.displays[0] == null) {
                    return Single.error(new Exception("info msg displays empty"));
                }

                LorlaNorService lorlaNorService = baseSession.connectService;

                // The configured scale is only passed to computeDpi further down.
                int scale = MainApplication.getConfig(lorlaNorService).getScale();
                String manufacturer = deviceInfo.getManufacturer();
                String model = deviceInfo.getModel();

                DisplayInfo mainDisplay = deviceInfo.displays[0];
                int widthPixels = mainDisplay.widthPixels;
                int heightPixels = mainDisplay.heightPixels;

                // A width or height that is missing or not positive is logged and replaced with
                // 1280 or 720.
                if (widthPixels <= 0) {
                    String message = "error displayInfo:" + deviceInfo.displays[0];

                    app.util.AppUtils.logTrace("AI07240247", message);

                    widthPixels = 1280;
                }

                if (heightPixels <= 0) {
                    heightPixels = 720;

                    String message = "error displayInfo:" + deviceInfo.displays[0];

                    app.util.AppUtils.logTrace("AI07240247", message);
                }

                DisplayInfo physicalDisplay = deviceInfo.displays[0];
                int widthPhysical = physicalDisplay.widthPhysical;
                int heightPhysical = physicalDisplay.heightPhysical;

                // If either physical size is missing, one manufacturer and model prefix pair gets
                // a fixed 153x90. Every other device takes a tenth of the pixel size, so 1280x720
                // becomes 128x72.
                if (widthPhysical <= 0 || heightPhysical <= 0) {
                    if (manufacturer.startsWith("ECarXCarSystem") && model.startsWith("GEELY")) {
                        widthPhysical = 153;
                        heightPhysical = 90;
                    } else {
                        String message = "error displayInfo:" + deviceInfo.displays[0];

                        app.util.AppUtils.logTrace("AI07240247", message);

                        widthPhysical = widthPixels / 10;
                        heightPhysical = heightPixels / 10;
                    }
                }

                // The log text treats 500 as 50 cm. When the smaller side is above that, both
                // sides are divided by ten, so 1500x800 becomes 150x80.
                if (Math.min(widthPhysical, heightPhysical) > 500) {
                    String message = "Screen Min Physical Size > 50CM";
                    app.util.AppUtils.logDebug("AI07240247", message);

                    widthPhysical /= 10;
                    heightPhysical /= 10;
                }

                // The origin pixel values are saved before the ratio correction and the even
                // rounding below, so they can differ from widthPixels and heightPixels.
                sessionState.widthPhysical = widthPhysical;
                sessionState.heightPhysical = heightPhysical;
                sessionState.originWidthPixels = widthPixels;
                sessionState.originHeightPixels = heightPixels;

                String originFormat = "ScreenSizeOrigin:%d %d %d %d";
                app.util.AppUtils.logDebug("AI07240247", originFormat, widthPhysical, heightPhysical, widthPixels, heightPixels);

                // These floats hold the adjusted physical size and are what computeDpi receives.
                float physicalWidth = widthPhysical;
                float physicalHeight = heightPhysical;

                // The check compares ratios with a tolerance of 0.05. For example, 153/90 is 1.700
                // and 1280/720 is 1.778, a gap of 0.078, so it triggers. Only one manufacturer and
                // model with width 1280 is changed, to 1920; every other mismatch is only logged.
                if (Math.abs(physicalWidth / physicalHeight - (widthPixels / (float) heightPixels)) > 0.05d) {
                    String rawManufacturer = deviceInfo.manufacturer;
                    boolean widthCorrected;
                    if (rawManufacturer != null && deviceInfo.model != null && rawManufacturer.equals("CHERY") && deviceInfo.model.equals("Tiggo") && widthPixels == 1280) {
                        widthPixels = 1920;
                        widthCorrected = true;
                    } else {
                        widthCorrected = false;
                    }
                    if (!widthCorrected) {
                        app.util.AppUtils.logTrace("AI07240247", "Screen Px ratio not match physical");
                    }
                }

                // Both pixel sides are rounded up to an even number, so 1279 becomes 1280.
                if (widthPixels % 2 != 0) {
                    widthPixels++;
                }

                if (heightPixels % 2 != 0) {
                    heightPixels++;
                }

                String changedFormat = "ScreenSizeChanged:%d %d %d %d";
                app.util.AppUtils.logDebug("AI07240247", changedFormat, widthPhysical, heightPhysical, widthPixels, heightPixels);

                sessionState.widthPixels = widthPixels;
                sessionState.heightPixels = heightPixels;
                // Density comes from the adjusted physical size, the even pixel size and the
                // configured scale.
                sessionState.densityDpi = AppUtils.computeDpi(physicalWidth, physicalHeight, widthPixels, heightPixels, scale);

                int screenPxScale = MainApplication.getConfig(lorlaNorService).getScreenPxScale();

                // The config value is a percentage, and only values from 101 to 400 are used. So
                // 150 gives 1.5, while 100, 0 or 500 give 1.0.
                if (screenPxScale <= 100 || screenPxScale > 400) {
                    sessionState.scale = 1.0f;
                } else {
                    sessionState.scale = screenPxScale / 100.0f;
                }

                // The scaled sides are truncated and then made even again. For example, 1282 × 1.5
                // = 1923, which becomes 1924.
                int scaledWidth = (int) (widthPixels * sessionState.scale);

                if (scaledWidth % 2 != 0) {
                    scaledWidth++;
                }

                int scaledHeight = (int) (heightPixels * sessionState.scale);

                if (scaledHeight % 2 != 0) {
                    scaledHeight++;
                }

                sessionState.widthPx = scaledWidth;
                sessionState.heightPx = scaledHeight;
                // maxFps takes the first display's maxFPS as reported, with no fallback.
                sessionState.maxFps = deviceInfo.displays[0].maxFps;

                String audioManufacturer = deviceInfo.getManufacturer();
                boolean force44100 = false;

                // Two manufacturer prefixes are fixed at 44100, skipping both the config and the
                // capability flags.
                if (audioManufacturer != null && (audioManufacturer.startsWith("ACURA/09") || audioManufacturer.startsWith("Magic Tec."))) {
                    force44100 = true;
                }

                if (force44100) {
                    sessionState.setAudioRate(44100);
                } else {
                    // The config preference can be overridden by manufacturer and model rules. If
                    // one of these checks throws, for example on a null model, the exception is
                    // logged and the value set so far is kept.
                    boolean isAudio48000 = MainApplication.getConfig(lorlaNorService).isAudio48000();

                    try {
                        if (deviceInfo.getManufacturer() != null) {
                            if (deviceInfo.getManufacturer().startsWith("Mercedes-Benz") || (deviceInfo.getManufacturer().startsWith("Chevrolet") && deviceInfo.getModel().startsWith("1.0"))) {
                                isAudio48000 = true;
                            } else if (deviceInfo.getManufacturer().startsWith("PateoCarSystem") && deviceInfo.getModel().startsWith("SAIC-MOTOR")) {
                                isAudio48000 = false;
                            } else if (SessionState.isHondaDevice(deviceInfo)) {
                                isAudio48000 = true;
                            }
                        }
                    } catch (Throwable t) {
                        app.util.AppUtils.logThrowable("AI07240247", t);
                    }

                    // The preferred rate is used if the device supports it, otherwise the other
                    // rate, and if neither flag is set the preferred rate anyway. So a 48000
                    // preference on a device with only 44100 gives 44100.
                    if (isAudio48000) {
                        if (deviceInfo.supports48000) {
                            sessionState.setAudioRate(48000);
                        } else if (deviceInfo.supports44100) {
                            sessionState.setAudioRate(44100);
                        } else {
                            String message = "44100 & 48000 both not support";
                            app.util.AppUtils.logDebug("AI07240247", message);

                            sessionState.setAudioRate(48000);
                        }
                    } else if (deviceInfo.supports44100) {
                        sessionState.setAudioRate(44100);
                    } else if (deviceInfo.supports48000) {
                        sessionState.setAudioRate(48000);
                    } else {
                        String message = "44100 & 48000 both not support";
                        app.util.AppUtils.logDebug("AI07240247", message);

                        sessionState.setAudioRate(44100);
                    }
                }

                // The device check is stored on the session so later code can read the flag
                // without running it again.
                sessionState.hondaDevice = SessionState.isHondaDevice(sessionState.deviceInfo);

                // The manufacturer, model and screen sizes are saved to local config.
                LocalConfig localConfig = MainApplication.getLocalConfig(lorlaNorService);

                localConfig.setManufacturerNoObserve(deviceInfo.getManufacturer());
                localConfig.setModelNoObserve(deviceInfo.getModel());
                localConfig.setWidthPhysicalNoObserve(sessionState.widthPhysical);
                localConfig.setWidthPixelsNoObserve(this.session.state.widthPixels);
                localConfig.setHeightPhysicalNoObserve(this.session.state.heightPhysical);
                localConfig.setHeightPixels(this.session.state.heightPixels);

                EventBus eventBus = MainApplication.eventBus;

                // Both events are posted only after every session field above is set.
                eventBus.post(new EventDisplaySize());

                NightModeEvent nightModeEvent = new NightModeEvent((deviceInfo.nightMode == 1));

                eventBus.post(nightModeEvent);

                // On success the same response object is emitted.
                return Single.just(fullHttpResponse);
            } else {
                error = Single.error(new Exception("info msg content empty"));
            }
        }
        return error;
    }
}
