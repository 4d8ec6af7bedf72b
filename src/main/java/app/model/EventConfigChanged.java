package app.model;

/** Bus event: the accessory's control address is known; the control session starts. */
public final class EventConfigChanged {}
