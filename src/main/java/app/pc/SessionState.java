/*
 * Holds the mutable state of one connection session with a peer device: network endpoints and
 * ports, display and touch geometry, audio rate, keys and nonce, call and now-playing info, and
 * the peer's DeviceInfo. Most fields are plain public fields written by other code; only started,
 * ready and specialAudioState are atomics, and isReady requires both flags. allocatePort records
 * every port it returns, so one instance never returns a duplicate. Static helpers classify a peer
 * by its manufacturer and model strings.
 */
package app.pc;

import androidx.activity.result.Strings;
import app.iap.CallInfo;
import app.util.AppUtils;
import crypto.MergedHolder;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionState {
    /**
     * Every port returned by allocatePort; the shown code only ever adds to it.
     */
    public ArrayList allocatedPorts;
    public int audioRate;
    public int originWidthPixels;
    public int originHeightPixels;
    public int videoDataPort;
    public int maxFps;
    public int heightPx;
    public String host;
    public String touchUuid;
    public long lastSeenMillis;
    public int densityDpi;
    public int mode;
    public int port;
    public int rateIndex;
    public float scale;
    public int sessionId;
    public int widthPx;
    public String address;
    public int widthPhysical;
    public String ipAddress;
    public final NowPlayingInfo nowPlaying;
    public final AtomicBoolean started;
    public final AtomicBoolean ready;
    public String deviceName;
    public int heightPhysical;
    public int linkType;
    public int touchValueX;
    public final HashMap hidButtons;
    public int pendingCount;
    public int inputDataPort;
    public String sessionUuid;
    public String mac;
    public int touchValueY;
    public final HashMap listenPayloads;
    public MergedHolder[] touchDescriptors;
    public final HashMap listenStates;
    public String serial;
    public byte[] nonce;
    public byte[] sendKey;
    public byte[] recvKey;
    public FlagHolder transport;
    public String socketName;
    public int videoProfile;
    public final AtomicInteger specialAudioState;
    public long startedAtMillis;
    public String userId;
    public CallInfo currentCall;
    public StateSnapshot modes;
    public int videoLevel;
    public String token;
    public final DeviceInfo deviceInfo;
    public int audioDataPort;
    public int videoRotation;
    public int heightPixels;
    public int widthPixels;
    public boolean paused;
    public boolean hondaDevice;
    // Set when the car's location text is not to be passed on.
    public boolean ignoreNames;
    // 1: iAP2 authentication posts EventReset (the Bonjour discovery starts); nothing sets it yet.
    public int sessionMode;

    public SessionState() {
        this.mode = 0;
        this.paused = false;
        this.rateIndex = 0;
        this.audioDataPort = 0;
        // Defaults are 44100 Hz audio, session id 1 (which selects usb0 in getScopedAddress),
        // scale 1.0, density 160 and port -1 until assigned.
        this.audioRate = 44100;
        this.videoDataPort = 0;
        this.lastSeenMillis = 0L;
        this.sessionId = 1;
        this.scale = 1.0f;
        this.densityDpi = 160;
        this.port = -1;

        this.deviceInfo = new DeviceInfo();
        this.touchUuid = null;
        this.touchValueY = 1;
        this.touchValueX = 1;
        this.hidButtons = new HashMap();
        this.allocatedPorts = new ArrayList();
        this.listenPayloads = new HashMap();
        this.pendingCount = 0;
        this.listenStates = new HashMap();
        this.hondaDevice = false;
        this.videoProfile = 0;
        this.videoLevel = 0;
        // Starts with an empty call record rather than null, so getCurrentCall returns null only
        // if the field is later set to null.
        this.currentCall = new CallInfo("", "", 0, 2, "");
        this.specialAudioState = new AtomicInteger(0);
        this.startedAtMillis = -1L;
        this.socketName = "";

        // The text fields start empty and the counters at zero, so readers need no null checks.
        NowPlayingInfo nowPlaying = new NowPlayingInfo();
        nowPlaying.playbackStatus = 0;
        nowPlaying.queueIndex = 0;
        nowPlaying.title = "";
        nowPlaying.albumTitle = "";
        nowPlaying.artist = "";
        nowPlaying.appName = "";
        nowPlaying.appBundleId = "";
        nowPlaying.queueCount = 0;
        nowPlaying.duration = 0;
        this.nowPlaying = nowPlaying;

        // Both flags start false, so isReady stays false until both are set.
        this.started = new AtomicBoolean(false);
        this.ready = new AtomicBoolean(false);
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public String getScopedAddress() {
        // Session id 1 scopes the address to usb0 and any other id to wlan0; ipAddress "fe80::1"
        // with id 1 gives "fe80::1%usb0".
        return String.format("%s%%%s", this.ipAddress, sessionId == 1 ? "usb0" : "wlan0");
    }

    // Picks a free local port that was not handed out before and is not 12580.
    public int allocatePort() {
        while (true) { 
            int localPort;
            try {
                // Binding port 0 lets the system pick a free port, which is read and released
                // right away.
                ServerSocket ss = new ServerSocket(0); 
                localPort = ss.getLocalPort();
                ss.close();
                // A port already in allocatedPorts, or 12580, sends the loop round to bind again,
                // as does an IOException after it is logged; the loop exits only by returning a
                // new port.
                if (allocatedPorts.indexOf(Integer.valueOf(localPort)) == -1 && localPort != 12580) {
                    allocatedPorts.add(Integer.valueOf(localPort));
                    return localPort;
                }
            } catch (IOException e) {
                AppUtils.logThrowableWithTag(e, "DI07310738");
            }
        }
    }

    /**
     * Both the manufacturer prefix and its paired model prefix must match; matching is
     * case-sensitive, and a null argument throws NullPointerException.
     */
    public static boolean matchesHeadUnit(String manufacturer, String model) {
        return (manufacturer.startsWith("ECarXCarSystem") && model.startsWith("GEELY")) ||
               (manufacturer.startsWith("Huizhou Desay SV Automotive Co.,Ltd.") && model.startsWith("haima family"));
    }

    public static boolean isHondaDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.getManufacturer() == null || deviceInfo.getModel() == null) {
            return false;
        }
        // The manufacturer is matched case-insensitively but the model substrings
        // case-sensitively; because the getters return empty strings for null, a device with no
        // manufacturer set gives false.
        String manufacturer = deviceInfo.getManufacturer().toLowerCase();
        if (manufacturer.contains("honda") || manufacturer.contains("acura")) {
            String model = deviceInfo.getModel();
            return model.contains("HMCTBA") || model.contains("Avancier") || model.contains("HMCTEA") || 
                   model.contains("CR-V") || model.contains("HMCTHA") || 
                   model.contains("HMCTLA") || model.contains("HMCT") || model.contains("Civic");
        }
        return false;
    }

    public CallInfo getCurrentCall() {
        return this.currentCall;
    }

    public NowPlayingInfo getNowPlaying() {
        return this.nowPlaying;
    }

    public HashMap getListenStates() { 
        return this.listenStates;
    }

    public boolean isReady() {
        // started and ready are read separately, so the result is not a single atomic snapshot of
        // both.
        return ready.get() && started.get();
    }

    public void setAudioRate(int audioRate) {
        this.audioRate = audioRate;
        // The port field is always set to 50 here and logged as the latency; setAudioRate(48000),
        // for example, stores 48000 and logs a latency of 50.
        this.port = 50; 
        AppUtils.logDebug("DI07310738", Strings.concat("UseAudioRate:", audioRate), " LatencyMs:" + this.port);
    }
}
