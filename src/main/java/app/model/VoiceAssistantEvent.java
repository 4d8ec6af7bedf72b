package app.model;

/** Bus event: the voice assistant should start. */
public final class VoiceAssistantEvent {}
