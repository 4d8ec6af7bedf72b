package app.model;

/** Bus event: Wi-Fi was enabled. */
public final class WifiEnabledEvent {}
