package app.iap;

/**
 * Bus event without data: the car asked to show or hide the navigation bar.
 */
public final class NavBarToggleEvent {
}
