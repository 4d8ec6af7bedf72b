package text.window;

/**
 * Adds nothing; it serves only as a common base type (a Kotlin file-facade part, which Java cannot
 * extend).
 */
public abstract class AbstractSplitSequence {
}
