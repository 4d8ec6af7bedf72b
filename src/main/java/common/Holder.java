package common;

/**
 * The shared instance SharedInstances.INSTANCE holds; nothing reads a member of it.
 */
public final class Holder {
}
