/*
 * Only title and payload are fixed. transferId, state and timestamp start at 0 and are changed by
 * whatever drives the transfer.
 */
package app.iap;

/**
 * An artwork file waiting to go to the car: state 0 new, 1 announced (in flight since
 * timestamp), 2 done, 3 failed; transferId is its file-transfer id once announced.
 */
public final class PendingRequest {
    public final String title;
    public final byte[] payload;
    public byte transferId;
    public int state;
    public long timestamp;

    public PendingRequest(String title, byte[] payload) {
        this.title = title;
        this.payload = payload;
    }
}
