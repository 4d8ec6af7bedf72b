package app.model;

/** Bus event: USB was disconnected. */
public final class UsbDisconnectedEvent {}
