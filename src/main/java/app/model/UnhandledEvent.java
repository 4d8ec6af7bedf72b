package app.model;

/** Bus event with no known sender. */
public final class UnhandledEvent {}
