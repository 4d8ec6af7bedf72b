/*
 * Immutable holder for one boolean that is fixed at construction.
 */
package app.ui;

public final class FlagHolder 
{
    public final boolean flag;

    public FlagHolder(boolean flag)
    {
        this.flag = flag;
    }
}
