package app.model;

/** Bus event: a USB device was attached. */
public final class AccessoryAttachedEvent {}
