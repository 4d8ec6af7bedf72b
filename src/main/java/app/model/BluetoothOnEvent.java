package app.model;

/** Bus event: Bluetooth was switched on. */
public final class BluetoothOnEvent {}
