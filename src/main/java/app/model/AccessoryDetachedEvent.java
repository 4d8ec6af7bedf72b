package app.model;

/** Bus event: a USB device was detached; the current connection is stopped once. */
public final class AccessoryDetachedEvent {}
