/*
 * Plain holder whose constructor stores each value as given, with no checks; the fields are public
 * and can be changed after construction.
 */
package app.iap;

/**
 * A phone call as the call app reports it (PcBroadcastReceiver) and iAP2 sends it to the car:
 * remote number, display name, status, direction and the call's UUID.
 */
public final class CallInfo {
    public String number;
    public String name;
    public int status;
    public int direction;
    public String uuid;

    public CallInfo(String number, String name, int status, int direction, String uuid) {
        this.number = number;
        this.name = name;
        this.status = status;
        this.direction = direction;
        this.uuid = uuid;
    }
}
