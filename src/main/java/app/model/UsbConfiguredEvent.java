package app.model;

/** Bus event: USB was configured. */
public final class UsbConfiguredEvent {}
