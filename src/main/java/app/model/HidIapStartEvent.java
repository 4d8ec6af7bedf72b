package app.model;

/** Bus event: HID communication may start. */
public final class HidIapStartEvent {}
