package app.iap;

/**
 * Bus event without data: the car asked for the navigation-bar action.
 */
public final class NavBarActionEvent {
}
