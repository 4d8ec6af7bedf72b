/*
 * Plain holder that CommandStep.apply fills from the reply's rateIndex entry.
 */
package airplay.step;

/**
 * Result of the session SETUP (CommandStep): the rate index the car chose.
 */
public final class ButtonMapping {
    public int rateIndex;
}
