package app.model;

/** Bus event: the alias activity asked for the original system. */
public final class OriginSystemCommand {}
