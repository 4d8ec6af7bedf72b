/*
 * Carries one CallInfo on the event bus; call stays null until it is set.
 */
package app.iap;

/**
 * Bus event: the call app reported a phone call (state change); iAP2 passes it to the car.
 */
public final class CallEvent {
    public CallInfo call;
}
