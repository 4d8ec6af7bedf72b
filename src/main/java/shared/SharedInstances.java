package shared;

import common.Holder;

public interface SharedInstances {

    /**
     * Implicitly static final: every implementer sees this one Holder.
     */
    Holder INSTANCE = new Holder();
}
