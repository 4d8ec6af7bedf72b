package holders;

/**
 * One HID input device the car announced in its info reply (DeviceInfo.extras).
 */
public final class Holder {
}
