package app.pc;

/** Bus event: the home launcher was switched or restored. */
public final class LauncherRestoreEvent {}
