/*
 * Holds the app's settings as an observable bean. Most setters compare the new value with the
 * current one and, when it differs, assign it, mark the object changed and pass the field name to
 * registered observers. Settings arrive as JSON inside a ConfigRecord: syncFromConfigModel parses
 * that JSON into a throwaway Config and pushes each of its values through these setters, so each
 * differing field is announced separately. clone copies the object through the same JSON round
 * trip. The syncing flag is kept out of JSON and stops two syncs from overlapping.
 */
package com.alvanor.lanberex;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.lanberex.ConfigRecord;

import app.util.AppUtils;

import com.alibaba.fastjson.JSON;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class Config extends Observable implements Cloneable {

    /**
     * Log tag passed to AppUtils.logThrowable when a sync fails.
     */
    private static final String Tag = "Config";
    /**
     * Changed without notifying observers, both by setMainVersion and near the end of a sync.
     */
    private int mainVersion = 0;
    /**
     * The constructor replaces this with a filled-in default, so a freshly built Config starts
     * with a server set.
     */
    private AgpsConfig agpsConfig = null;
    private boolean amapForward = true;
    private String area = "CN";
    private boolean autoEnter = false;
    private boolean autoRestart = false;
    private String autoRestartTime = "03:00:00";
    /**
     * Null by default. Its setter compares arrays element by element, so a new array with the same
     * entries does not notify.
     */
    private String[] autoStart = null;
    private int bitRate = 10_000_000;
    private boolean dayNightToggle = false;
    private boolean debugMode = false;
    private int delayEnterTime = 0;
    private boolean musicInfoForward = true;
    private int fps = 60;
    private boolean ledVisible = false;
    private boolean navBarVisible = false;
    /**
     * The default of 50 lies inside the 0 to 100 range that syncFromConfigModel accepts.
     */
    private int navBarBgOpacity = 50;
    /**
     * A sync accepts only 1 through 50, so this value stays when an incoming height is out of
     * range.
     */
    private int navBarHeight = 13;
    /**
     * Subject to the same 1 to 50 limit on the sync path.
     */
    private int navBarHideTime = 3;
    private String navBarNavBtnLabel = "高德地图";
    private String navBarNavBtnPg = "com.autonavi.amapauto";
    private int navIconSize = 20;
    private String navMapLabel = "";
    private String navMapPg = "";
    private String navMusicLabel = "高德地图";
    private String navMusicPg = "com.autonavi.amapauto";
    private int navSize = 3;
    private int navType = 0;
    private boolean notEnterAirplane = true;
    private boolean notOffGps = true;
    private boolean screenNoSleep = false;
    private int scale = 100;
    private boolean useCarGps = true;
    private boolean useCarMic = true;
    private boolean useExternalGps = false;
    /**
     * Null by default and compared with Arrays.equals in its setter, the same way as autoStart.
     */
    private String[] voiceControl = null;
    private String voiceLabel = "ACME语音助手";
    private boolean voiceLong = true;
    private String voiceMusicLabel = "网易云音乐";
    private String voiceMusicPg = "com.netease.cloudmusic.iot";
    private String voicePg = "start_voice_assistant";
    private boolean withGocSdk = false;
    private boolean audio48000 = true;
    private int screenPxScale = 100;
    private boolean updateAlert = true;
    private boolean autoPowerOff = true;
    private int autoPowerOffTime = 30 * 60 * 1000;
    private int autoPowerOffLevel = 20;
    private boolean autoPowerOn = true;
    private int autoPowerOnTime = 5000;
    private boolean turnScreenOff = true;
    /**
     * Excluded from JSON output, so the Config that clone produces gets its own flag, starting
     * false from this initializer.
     */
    @JSONField(serialize = false)
    private AtomicBoolean syncing = new AtomicBoolean(false);

    /**
     * Makes a deep copy by serializing to JSON and parsing the result back. The arrays and the
     * AgpsConfig come out as new objects, and the copy is a new instance with no registered
     * observers. Unlike Object.clone, this method never throws CloneNotSupportedException.
     */
    @NonNull
    @Override
    public Config clone() {
        String json = JSON.toJSONString(this);
        return (Config) JSON.parseObject(json, Config.class);
    }

    /**
     * The default AGPS server is set here rather than in the field initializer. A Config built by
     * JSON parsing starts from these values and keeps them when the input has no agpsConfig key.
     */
    public Config() {
        this.agpsConfig = new AgpsConfig();
        this.agpsConfig.name = "GOOGLE";
        this.agpsConfig.url = "supl.google.com";
        this.agpsConfig.port = 7275;
        this.agpsConfig.tls = true;
    }

    /**
     * Returns the live object, not a copy, so changing its fields directly bypasses observer
     * notification.
     */
    public AgpsConfig getAgpsConfig() {
        return agpsConfig;
    }

    public String getArea() {
        return area;
    }

    public int getAutoPowerOffLevel() {
        return autoPowerOffLevel;
    }

    public int getAutoPowerOffTime() {
        return autoPowerOffTime;
    }

    public int getAutoPowerOnTime() {
        return autoPowerOnTime;
    }

    public String getAutoRestartTime() {
        return autoRestartTime;
    }

    /**
     * Returns the stored array itself, so editing its elements changes this Config without
     * notification.
     */
    public String[] getAutoStart() {
        return autoStart;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getDelayEnterTime() {
        return delayEnterTime;
    }

    public int getFps() {
        return fps;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public int getNavBarBgOpacity() {
        return navBarBgOpacity;
    }

    public int getNavBarHeight() {
        return navBarHeight;
    }

    public int getNavBarHideTime() {
        return navBarHideTime;
    }

    public String getNavBarNavBtnLabel() {
        return navBarNavBtnLabel;
    }

    public String getNavBarNavBtnPg() {
        return navBarNavBtnPg;
    }

    public int getNavIconSize() {
        return navIconSize;
    }

    public String getNavMapLabel() {
        return navMapLabel;
    }

    public String getNavMapPg() {
        return navMapPg;
    }

    public String getNavMusicLabel() {
        return navMusicLabel;
    }

    public String getNavMusicPg() {
        return navMusicPg;
    }

    public int getNavSize() {
        return navSize;
    }

    public int getNavType() {
        return navType;
    }

    public int getScale() {
        return scale;
    }

    public int getScreenPxScale() {
        return screenPxScale;
    }

    /**
     * Exposes the guard object itself, so outside code can read or flip the same flag that
     * syncFromConfigModel claims.
     */
    public AtomicBoolean getSyncing() {
        return syncing;
    }

    public String[] getVoiceControl() {
        return voiceControl;
    }

    public String getVoiceLabel() {
        return voiceLabel;
    }

    public String getVoiceMusicLabel() {
        return voiceMusicLabel;
    }

    public String getVoiceMusicPg() {
        return voiceMusicPg;
    }

    public String getVoicePg() {
        return voicePg;
    }

    public boolean isAmapForward() {
        return amapForward;
    }

    public boolean isAudio48000() {
        return audio48000;
    }

    public boolean isAutoEnter() {
        return autoEnter;
    }

    public boolean isAutoPowerOff() {
        return autoPowerOff;
    }

    public boolean isAutoPowerOn() {
        return autoPowerOn;
    }

    public boolean isAutoRestart() {
        return autoRestart;
    }

    public boolean isDayNightToggle() {
        return dayNightToggle;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isLedVisible() {
        return ledVisible;
    }

    public boolean isMusicInfoForward() {
        return musicInfoForward;
    }

    public boolean isNavBarVisible() {
        return navBarVisible;
    }

    public boolean isNotEnterAirplane() {
        return notEnterAirplane;
    }

    public boolean isNotOffGps() {
        return notOffGps;
    }

    public boolean isScreenNoSleep() {
        return screenNoSleep;
    }

    public boolean isTurnScreenOff() {
        return turnScreenOff;
    }

    public boolean isUpdateAlert() {
        return updateAlert;
    }

    public boolean isUseCarGps() {
        return useCarGps;
    }

    public boolean isUseCarMic() {
        return useCarMic;
    }

    public boolean isUseExternalGps() {
        return useExternalGps;
    }

    public boolean isVoiceLong() {
        return voiceLong;
    }

    public boolean isWithGocSdk() {
        return withGocSdk;
    }

    /**
     * Compares the old and new values by their JSON text rather than by reference, so a different
     * object with the same fields is stored without notifying. When the current value is null,
     * oldJson keeps its initial value and the new text is compared against that. Passing null
     * clears the field and never notifies, because the comparison sits only inside the non-null
     * branch.
     */
    public void setAgpsConfig(AgpsConfig value) {
        String oldJson = "";
        if (this.agpsConfig != null) {
            oldJson = JSON.toJSONString(this.agpsConfig);
        }
        this.agpsConfig = value;
        if (value != null) {
            String newJson = JSON.toJSONString(this.agpsConfig);
            if (!newJson.contentEquals(oldJson)) {
                setChanged();
                notifyObservers("agpsConfig");
            }
        }
    }

    /**
     * This is the pattern shared by the notifying setters: compare, assign, then call setChanged
     * before notifyObservers. Observable delivers nothing unless the changed flag is set. The
     * field name passed as the argument lets an observer tell which setting changed.
     */
    public void setAmapForward(boolean value) {
        if (this.amapForward != value) {
            this.amapForward = value;
            setChanged();
            notifyObservers("amapForward");
        }
    }

    /**
     * String setters check the current value for null before calling equals. A null current value
     * always notifies, even when the new value is also null. A null new value replaces a non-null
     * one and notifies. Example: with area "CN", setArea("CN") does nothing, while setArea("US")
     * stores the value and notifies with "area".
     */
    public void setArea(String value) {
        if (this.area == null || !this.area.equals(value)) {
            this.area = value;
            setChanged();
            notifyObservers("area");
        }
    }

    public void setAudio48000(boolean value) {
        if (this.audio48000 != value) {
            this.audio48000 = value;
            setChanged();
            notifyObservers("audio48000");
        }
    }

    public void setAutoEnter(boolean value) {
        if (this.autoEnter != value) {
            this.autoEnter = value;
            setChanged();
            notifyObservers("autoEnter");
        }
    }

    public void setAutoPowerOff(boolean value) {
        if (value != this.autoPowerOff) {
            this.autoPowerOff = value;
            setChanged();
            notifyObservers("autoPowerOff");
        }
    }

    public void setAutoPowerOffLevel(int value) {
        if (value != this.autoPowerOffLevel) {
            this.autoPowerOffLevel = value;
            setChanged();
            notifyObservers("autoPowerOffLevel");
        }
    }

    public void setAutoPowerOffTime(int value) {
        if (value != this.autoPowerOffTime) {
            this.autoPowerOffTime = value;
            setChanged();
            notifyObservers("autoPowerOffTime");
        }
    }

    public void setAutoPowerOn(boolean value) {
        if (value != this.autoPowerOn) {
            this.autoPowerOn = value;
            setChanged();
            notifyObservers("autoPowerOn");
        }
    }

    public void setAutoPowerOnTime(int value) {
        if (value != this.autoPowerOnTime) {
            this.autoPowerOnTime = value;
            setChanged();
            notifyObservers("autoPowerOnTime");
        }
    }

    public void setAutoRestart(boolean value) {
        if (this.autoRestart != value) {
            this.autoRestart = value;
            setChanged();
            notifyObservers("autoRestart");
        }
    }

    public void setAutoRestartTime(String value) {
        if (this.autoRestartTime == null || !this.autoRestartTime.equals(value)) {
            this.autoRestartTime = value;
            setChanged();
            notifyObservers("autoRestartTime");
        }
    }

    /**
     * Arrays.equals treats two nulls as equal and compares entry by entry, so null-to-null and a
     * new array with the same entries both skip the notification. The array is stored by
     * reference, not copied.
     */
    public void setAutoStart(String[] components) {
        if (!Arrays.equals(this.autoStart, components)) {
            this.autoStart = components;
            setChanged();
            notifyObservers("autoStart");
        }
    }

    public void setBitRate(int value) {
        if (this.bitRate != value) {
            this.bitRate = value;
            setChanged();
            notifyObservers("bitRate");
        }
    }

    /**
     * Assigns with no change check and no notification, so observers are not told when this
     * setting moves, including during a sync.
     */
    public void setDayNightToggle(boolean value) {
        this.dayNightToggle = value;
    }

    public void setDebugMode(boolean value) {
        if (this.debugMode != value) {
            this.debugMode = value;
            setChanged();
            notifyObservers("debugMode");
        }
    }

    public void setDelayEnterTime(int value) {
        if (this.delayEnterTime != value) {
            this.delayEnterTime = value;
            setChanged();
            notifyObservers("delayEnterTime");
        }
    }

    /**
     * Example: with fps at 60, setFps(30) stores 30 and notifies with "fps"; a second setFps(30)
     * then does nothing.
     */
    public void setFps(int value) {
        if (this.fps != value) {
            this.fps = value;
            setChanged();
            notifyObservers("fps");
        }
    }

    public void setLedVisible(boolean value) {
        if (this.ledVisible != value) {
            this.ledVisible = value;
            setChanged();
            notifyObservers("ledVisible");
        }
    }

    /**
     * Plain assignment with no notification.
     */
    public void setMainVersion(int value) {
        this.mainVersion = value;
    }

    public void setMusicInfoForward(boolean value) {
        if (this.musicInfoForward != value) {
            this.musicInfoForward = value;
            setChanged();
            notifyObservers("musicInfoForward");
        }
    }

    public void setNavBarBgOpacity(int value) {
        if (this.navBarBgOpacity != value) {
            this.navBarBgOpacity = value;
            setChanged();
            notifyObservers("navBarBgOpacity");
        }
    }

    /**
     * Accepts any int. The 1 to 50 limit applies only inside syncFromConfigModel, so a direct call
     * can store a value outside it.
     */
    public void setNavBarHeight(int value) {
        if (this.navBarHeight != value) {
            this.navBarHeight = value;
            setChanged();
            notifyObservers("navBarHeight");
        }
    }

    public void setNavBarHideTime(int value) {
        if (this.navBarHideTime != value) {
            this.navBarHideTime = value;
            setChanged();
            notifyObservers("navBarHideTime");
        }
    }

    public void setNavBarNavBtnLabel(String value) {
        if (this.navBarNavBtnLabel == null || !this.navBarNavBtnLabel.equals(value)) {
            this.navBarNavBtnLabel = value;
            setChanged();
            notifyObservers("navBarNavBtnLabel");
        }
    }

    public void setNavBarNavBtnPg(String value) {
        if (this.navBarNavBtnPg == null || !this.navBarNavBtnPg.equals(value)) {
            this.navBarNavBtnPg = value;
            setChanged();
            notifyObservers("navBarNavBtnPg");
        }
    }

    public void setNavBarVisible(boolean value) {
        if (this.navBarVisible != value) {
            this.navBarVisible = value;
            setChanged();
            notifyObservers("navBarVisible");
        }
    }

    public void setNavIconSize(int value) {
        if (this.navIconSize != value) {
            this.navIconSize = value;
            setChanged();
            notifyObservers("navIconSize");
        }
    }

    public void setNavMapLabel(String value) {
        if (this.navMapLabel == null || !this.navMapLabel.equals(value)) {
            this.navMapLabel = value;
            setChanged();
            notifyObservers("navMapLabel");
        }
    }

    public void setNavMapPg(String value) {
        if (this.navMapPg == null || !this.navMapPg.equals(value)) {
            this.navMapPg = value;
            setChanged();
            notifyObservers("navMapPg");
        }
    }

    public void setNavMusicLabel(String value) {
        if (this.navMusicLabel == null || !this.navMusicLabel.equals(value)) {
            this.navMusicLabel = value;
            setChanged();
            notifyObservers("navMusicLabel");
        }
    }

    public void setNavMusicPg(String value) {
        if (this.navMusicPg == null || !this.navMusicPg.equals(value)) {
            this.navMusicPg = value;
            setChanged();
            notifyObservers("navMusicPg");
        }
    }

    public void setNavSize(int value) {
        if (this.navSize != value) {
            this.navSize = value;
            setChanged();
            notifyObservers("navSize");
        }
    }

    public void setNavType(int value) {
        if (this.navType != value) {
            this.navType = value;
            setChanged();
            notifyObservers("navType");
        }
    }

    public void setNotEnterAirplane(boolean value) {
        if (this.notEnterAirplane != value) {
            this.notEnterAirplane = value;
            setChanged();
            notifyObservers("notEnterAirplane");
        }
    }

    /**
     * Plain assignment with no notification, like setDayNightToggle.
     */
    public void setNotOffGps(boolean value) {
        this.notOffGps = value;
    }

    public void setScale(int value) {
        if (this.scale != value) {
            this.scale = value;
            setChanged();
            notifyObservers("scale");
        }
    }

    public void setScreenNoSleep(boolean value) {
        if (this.screenNoSleep != value) {
            this.screenNoSleep = value;
            setChanged();
            notifyObservers("screenNoSleep");
        }
    }

    public void setScreenPxScale(int value) {
        if (this.screenPxScale != value) {
            this.screenPxScale = value;
            setChanged();
            notifyObservers("screenPxScale");
        }
    }

    /**
     * Replaces the guard object that syncFromConfigModel claims and releases; observers are not
     * notified.
     */
    public void setSyncing(AtomicBoolean syncing) {
        this.syncing = syncing;
    }

    public void setTurnScreenOff(boolean value) {
        if (this.turnScreenOff != value) {
            this.turnScreenOff = value;
            setChanged();
            notifyObservers("turnScreenOff");
        }
    }

    public void setUpdateAlert(boolean value) {
        if (this.updateAlert != value) {
            this.updateAlert = value;
            setChanged();
            notifyObservers("updateAlert");
        }
    }

    public void setUseCarGps(boolean value) {
        if (this.useCarGps != value) {
            this.useCarGps = value;
            setChanged();
            notifyObservers("useCarGps");
        }
    }

    public void setUseCarMic(boolean value) {
        if (this.useCarMic != value) {
            this.useCarMic = value;
            setChanged();
            notifyObservers("useCarMic");
        }
    }

    public void setUseExternalGps(boolean value) {
        if (this.useExternalGps != value) {
            this.useExternalGps = value;
            setChanged();
            notifyObservers("useExternalGps");
        }
    }

    /**
     * Compared and stored the same way as setAutoStart.
     */
    public void setVoiceControl(String[] components) {
        if (!Arrays.equals(this.voiceControl, components)) {
            this.voiceControl = components;
            setChanged();
            notifyObservers("voiceControl");
        }
    }

    public void setVoiceLabel(String value) {
        if (this.voiceLabel == null || !this.voiceLabel.equals(value)) {
            this.voiceLabel = value;
            setChanged();
            notifyObservers("voiceLabel");
        }
    }

    public void setVoiceLong(boolean value) {
        if (this.voiceLong != value) {
            this.voiceLong = value;
            setChanged();
            notifyObservers("voiceLong");
        }
    }

    public void setVoiceMusicLabel(String value) {
        if (this.voiceMusicLabel == null || !this.voiceMusicLabel.equals(value)) {
            this.voiceMusicLabel = value;
            setChanged();
            notifyObservers("voiceMusicLabel");
        }
    }

    public void setVoiceMusicPg(String value) {
        if (this.voiceMusicPg == null || !this.voiceMusicPg.equals(value)) {
            this.voiceMusicPg = value;
            setChanged();
            notifyObservers("voiceMusicPg");
        }
    }

    public void setVoicePg(String value) {
        if (this.voicePg == null || !this.voicePg.equals(value)) {
            this.voicePg = value;
            setChanged();
            notifyObservers("voicePg");
        }
    }

    public void setWithGocSdk(boolean value) {
        if (this.withGocSdk != value) {
            this.withGocSdk = value;
            setChanged();
            notifyObservers("withGocSdk");
        }
    }

    /**
     * Builds a temporary Config from model.config and feeds each of its values through this
     * object's setters. Only fields that differ notify, and each one is announced under its own
     * name. Keys absent from the JSON keep the temporary object's defaults, and those defaults
     * overwrite the current values. For example, a record without fps sets fps back to 60.
     */
    public void syncFromConfigModel(ConfigRecord model) {

        // Parsing happens before the guard is claimed and outside the try, so malformed JSON
        // throws to the caller and leaves syncing untouched.
        Config config = (Config) JSON.parseObject(model.config, Config.class);

        // Only one sync can hold the flag at a time. A call that arrives while a sync is in
        // progress returns without applying its record, so that record is dropped rather than
        // queued. This includes a call made by an observer reacting to this sync's notifications.
        if (!syncing.compareAndSet(false, true)) {
            return;
        }

        try {

            // A record that explicitly holds null leaves the current server in place;
            // setAgpsConfig(null) would otherwise clear it.
            if (config.getAgpsConfig() != null) {
                setAgpsConfig(config.getAgpsConfig());
            }
            setAmapForward(config.isAmapForward());
            setArea(config.getArea());
            setAutoEnter(config.isAutoEnter());
            setAutoRestart(config.isAutoRestart());
            setAutoRestartTime(config.getAutoRestartTime());
            setAutoStart(config.getAutoStart());
            setBitRate(config.getBitRate());
            // This setter and setNotOffGps below assign without notifying, so observers are not
            // told when a sync changes these two values.
            setDayNightToggle(config.isDayNightToggle());
            setDebugMode(config.isDebugMode());
            setDelayEnterTime(config.getDelayEnterTime());
            setMusicInfoForward(config.isMusicInfoForward());
            setFps(config.getFps());
            setLedVisible(config.isLedVisible());
            setNavBarVisible(config.isNavBarVisible());
            // Only these three fields are range-checked. An out-of-range value is skipped and the
            // current one kept. Example: an incoming navBarHeight of 0 fails the 0 >= 1 test, so
            // the height stays at its current value.
            if (config.getNavBarBgOpacity() >= 0 && config.getNavBarBgOpacity() <= 100)
                setNavBarBgOpacity(config.getNavBarBgOpacity());
            if (config.getNavBarHeight() >= 1 && config.getNavBarHeight() <= 50)
                setNavBarHeight(config.getNavBarHeight());
            if (config.getNavBarHideTime() >= 1 && config.getNavBarHideTime() <= 50)
                setNavBarHideTime(config.getNavBarHideTime());
            setNavBarNavBtnLabel(config.getNavBarNavBtnLabel());
            setNavBarNavBtnPg(config.getNavBarNavBtnPg());
            setNavIconSize(config.getNavIconSize());
            setNavMapLabel(config.getNavMapLabel());
            setNavMapPg(config.getNavMapPg());
            setNavMusicLabel(config.getNavMusicLabel());
            setNavMusicPg(config.getNavMusicPg());
            setNavSize(config.getNavSize());
            setNavType(config.getNavType());
            setNotEnterAirplane(config.isNotEnterAirplane());
            setNotOffGps(config.isNotOffGps());
            setScreenNoSleep(config.isScreenNoSleep());
            setScale(config.getScale());
            setUseCarGps(config.isUseCarGps());
            setUseCarMic(config.isUseCarMic());
            setUseExternalGps(config.isUseExternalGps());
            setVoiceControl(config.getVoiceControl());
            setVoiceLabel(config.getVoiceLabel());
            setVoiceLong(config.isVoiceLong());
            setVoiceMusicLabel(config.getVoiceMusicLabel());
            setVoiceMusicPg(config.getVoiceMusicPg());
            setVoicePg(config.getVoicePg());
            setWithGocSdk(config.isWithGocSdk());
            setTurnScreenOff(config.isTurnScreenOff());

            // mainVersion changes silently here, while the settings after it still notify
            // individually.
            setMainVersion(config.getMainVersion());
            setAudio48000(config.isAudio48000());
            setScreenPxScale(config.getScreenPxScale());
            setUpdateAlert(config.isUpdateAlert());
            setAutoPowerOn(config.isAutoPowerOn());
            setAutoPowerOnTime(config.getAutoPowerOnTime());
            setAutoPowerOff(config.isAutoPowerOff());
            setAutoPowerOffLevel(config.getAutoPowerOffLevel());
            setAutoPowerOffTime(config.getAutoPowerOffTime());

        } catch (Throwable t) {
            AppUtils.logThrowable(Tag, t);
        }

        // Reached after both the try and the catch, so the guard is released even when a setter
        // fails, and the next sync can run.
        syncing.set(false);
    }

}
