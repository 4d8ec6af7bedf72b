/*
 * Describes a connected peer device: its identity strings, display list, audio capabilities, night
 * mode, HID devices and two DispatchHolder state slots. The getters turn a null manufacturer or
 * model into an empty string. toString prints the raw fields, so unset values appear there as
 * null.
 */
package app.pc;

import androidx.activity.result.Strings;
import app.core2.DispatchHolder;
import holders.HidDevice;

public final class DeviceInfo {
    public AudioCapability[] capabilities;
    public DisplayInfo[] displays;
    public String manufacturer;
    public String model;
    public String oemIconLabel;
    public int nightMode;
    public boolean supports44100;
    public boolean supports48000;
    public DispatchHolder modeStates;
    public HidDevice[] hidDevices;
    public DispatchHolder resourceStates;

    public DeviceInfo() {
        this.supports44100 = false;
        this.supports48000 = false;
        // Only resourceStates is created up front; modeStates, the arrays and the strings stay
        // null until other code assigns them.
        this.resourceStates = new DispatchHolder(13);
    }

    public String getManufacturer() {
        String manufacturer = this.manufacturer;
        return manufacturer == null ? "" : manufacturer;
    }

    public String getModel() {
        String model = this.model;
        return model == null ? "" : model;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String toString() {
        Object[] objArr;
        DisplayInfo[] displays = this.displays;
        String displaysText = "";
        // With displays null the display section stays empty. Each display adds one line; for
        // example, widths 1920/300 and heights 720/120 give "wPx:1920 w:300 hPx:720 h:120"
        // followed by a newline.
        if (displays != null) {
            int length = displays.length;
            String text = "";
            for (int i = 0; i < length; i++) {
                DisplayInfo displayInfo = this.displays[i];
                text = Strings.builder(text).append(String.format("wPx:%d w:%d hPx:%d h:%d\n", Integer.valueOf(displayInfo.widthPixels), Integer.valueOf(displayInfo.widthPhysical), Integer.valueOf(displayInfo.heightPixels), Integer.valueOf(displayInfo.heightPhysical))).toString();
            }
            displaysText = text;
        }
        objArr = new Object[]{this.manufacturer, this.model, this.oemIconLabel, displaysText};
        return String.format("manufacturer:%s\nmodel:%s\noemIconLabel:%s\ndisplay:%s", objArr);
    }
}
