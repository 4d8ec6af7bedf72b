package text.window;

import seq.SequenceHelpers;

/**
 * Adds nothing to SequenceHelpers; it serves only as a common base type.
 */
public abstract class AbstractSplitSequence extends SequenceHelpers {
}
