/*
 * Each value has a getter and a setter. Every notifying setter funnels into changed, which marks
 * the Observable changed and then notifies. Notification is synchronous: observers run on the
 * thread that called the setter, before the setter returns, and the observer MainApplication
 * installs saves the whole object on each one. String setters compare with equals and int and
 * boolean setters with !=, so repeating a value is silent, except in setVehicleSpeed and
 * setHeightPixels.
 */
package com.alvanor.lanberex;

import androidx.annotation.Keep;

import java.util.Observable;

/**
 * Observable holder of what this box learns about itself and the car (screen sizes, GPS sentences,
 * addresses). The getters and setters are the JSON keys of the localconfig table. Plain setters
 * notify observers with the field's name when the value changes; the …NoObserve setters store
 * without notifying, so a batch of them is saved by the next plain setter.
 */
@Keep
public class LocalConfig extends Observable {
    /**
     * Defaults are empty strings, zeros and false rather than null, so the getters return non-null
     * values until a caller sets null.
     */
    private String apps = "";
    private int wmWidth = 0;
    private int wmHeight = 0;
    private int wmDensity = 0;
    private boolean gpgga = false;
    private boolean gprms = false;
    private boolean vehicleSpeed = false;
    private String manufacturer = "";
    private String model = "";
    private int widthPhysical = 0;
    private int heightPhysical = 0;
    private int widthPixels = 0;
    private int heightPixels = 0;
    private String wifiAddr = "";
    private String bluetoothAddr = "";
    private String imei = "";

    /**
     * The no-argument constructor is what JSON.parseObject uses before calling the setters. A key
     * missing from the stored JSON keeps its default. Parsing happens before MainApplication adds
     * its observer, so setter calls made while loading notify nobody.
     */
    public LocalConfig() {
    }

    private void changed(String name) {
        // notifyObservers does nothing unless the changed flag is set, and it clears the flag
        // before calling observers, so each notification needs both steps.
        setChanged();
        notifyObservers(name);
    }

    public String getApps() {
        return apps;
    }

    public void setApps(String value) {
        // A null field always takes the new value and notifies, while an equal string is ignored.
        // setApps(null) on "" stores null and notifies, because "".equals(null) is false.
        if (apps == null || !apps.equals(value)) {
            apps = value;
            changed("apps");
        }
    }

    public int getWmWidth() {
        return wmWidth;
    }

    public void setWmWidth(int value) {
        // Example: with wmWidth at 1280, setWmWidth(1280) is silent, and setWmWidth(1920) stores
        // the value and notifies with "wmWidth".
        if (wmWidth != value) {
            wmWidth = value;
            changed("wmWidth");
        }
    }

    public int getWmHeight() {
        return wmHeight;
    }

    public void setWmHeight(int value) {
        if (wmHeight != value) {
            wmHeight = value;
            changed("wmHeight");
        }
    }

    public int getWmDensity() {
        return wmDensity;
    }

    public void setWmDensity(int value) {
        if (wmDensity != value) {
            wmDensity = value;
            changed("wmDensity");
        }
    }

    public boolean isGpgga() {
        return gpgga;
    }

    public void setGpgga(boolean value) {
        if (gpgga != value) {
            gpgga = value;
            changed("gpgga");
        }
    }

    public void setGpggaNoObserve(boolean value) {
        // Writes without setChanged, so observers hear nothing until a later changed call, and
        // that call carries the later field's name, not "gpgga".
        gpgga = value;
    }

    public boolean isGprms() {
        return gprms;
    }

    public void setGprms(boolean value) {
        if (gprms != value) {
            gprms = value;
            changed("gprms");
        }
    }

    public void setGprmsNoObserve(boolean value) {
        gprms = value;
    }

    public boolean isVehicleSpeed() {
        return vehicleSpeed;
    }

    /**
     * Like setHeightPixels, it notifies every time: it ends the batch of GPS …NoObserve setters.
     */
    public void setVehicleSpeed(boolean value) {
        // There is no comparison here, so every call notifies even when the value is unchanged.
        vehicleSpeed = value;
        changed("vehicleSpeed");
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String value) {
        if (manufacturer == null || !manufacturer.equals(value)) {
            manufacturer = value;
            changed("manufacturer");
        }
    }

    public void setManufacturerNoObserve(String value) {
        manufacturer = value;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String value) {
        if (model == null || !model.equals(value)) {
            model = value;
            changed("model");
        }
    }

    public void setModelNoObserve(String value) {
        model = value;
    }

    public int getWidthPhysical() {
        return widthPhysical;
    }

    public void setWidthPhysical(int value) {
        if (widthPhysical != value) {
            widthPhysical = value;
            changed("widthPhysical");
        }
    }

    public void setWidthPhysicalNoObserve(int value) {
        widthPhysical = value;
    }

    public int getHeightPhysical() {
        return heightPhysical;
    }

    public void setHeightPhysical(int value) {
        if (heightPhysical != value) {
            heightPhysical = value;
            changed("heightPhysical");
        }
    }

    public void setHeightPhysicalNoObserve(int value) {
        heightPhysical = value;
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public void setWidthPixels(int value) {
        if (widthPixels != value) {
            widthPixels = value;
            changed("widthPixels");
        }
    }

    public void setWidthPixelsNoObserve(int value) {
        widthPixels = value;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

    /**
     * Notifies even when only the …NoObserve fields set just before it changed, so the batch
     * written after a car's info message is saved at once (an unchanged JSON is not rewritten).
     */
    public void setHeightPixels(int value) {
        // Unconditional, like setVehicleSpeed, so each call leads to a save through
        // MainApplication's observer.
        heightPixels = value;
        changed("heightPixels");
    }

    public String getWifiAddr() {
        return wifiAddr;
    }

    public void setWifiAddr(String value) {
        if (wifiAddr == null || !wifiAddr.equals(value)) {
            wifiAddr = value;
            changed("wifiAddr");
        }
    }

    public String getBluetoothAddr() {
        return bluetoothAddr;
    }

    public void setBluetoothAddr(String value) {
        if (bluetoothAddr == null || !bluetoothAddr.equals(value)) {
            bluetoothAddr = value;
            changed("bluetoothAddr");
        }
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String value) {
        // MainApplication.onCreate calls this on every start. The comparison keeps an unchanged
        // IMEI from notifying, and so from being saved again.
        if (imei == null || !imei.equals(value)) {
            imei = value;
            changed("imei");
        }
    }
}
