package app.pc;

import androidx.activity.result.Strings;
import app.core2.DispatchHolder;
import holders.Holder;

public final class DeviceInfo {
    public AudioCapability[] capabilities;
    public DisplayInfo[] displays;
    public String manufacturer;
    public String model;
    public String oemIconLabel;
    public int protocolVersion;
    public boolean initialized;
    public boolean ready;
    public DispatchHolder payloadBuffer;
    public Holder[] extras;
    public DispatchHolder ackBuffer;

    public DeviceInfo() {
        this.initialized = false;
        this.ready = false;
        this.ackBuffer = new DispatchHolder(13);
    }

    public String getManufacturer() {
        String str = this.manufacturer;
        return str == null ? "" : str;
    }

    public String getModel() {
        String str = this.model;
        return str == null ? "" : str;
    }

    public void setManufacturer(String str) {
        this.manufacturer = str;
    }

    public void setModel(String str) {
        this.model = str;
    }

    public String toString() {
        Object[] objArr;
        DisplayInfo[] displayInfoArr = this.displays;
        String str2 = "";
        if (displayInfoArr != null) {
            int length = displayInfoArr.length;
            String str3 = "";
            for (int i = 0; i < length; i++) {
                DisplayInfo displayInfo = this.displays[i];
                str3 = Strings.builder(str3).append(String.format("wPx:%d w:%d hPx:%d h:%d\n", Integer.valueOf(displayInfo.widthPixels), Integer.valueOf(displayInfo.widthPhysical), Integer.valueOf(displayInfo.heightPixels), Integer.valueOf(displayInfo.heightPhysical))).toString();
            }
            str2 = str3;
        }
        objArr = new Object[]{this.manufacturer, this.model, this.oemIconLabel, str2};
        return String.format("manufacturer:%s\nmodel:%s\noemIconLabel:%s\ndisplay:%s", objArr);
    }
}
