package holders;

/**
 * One HID input device the car announced in its info reply (DeviceInfo.hidDevices).
 */
public final class HidDevice {
}
