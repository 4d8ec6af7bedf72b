package app.model;

/** Bus event: the command server got a "/connect" request; the accessory address loop starts. */
public final class ConnectEvent {}
