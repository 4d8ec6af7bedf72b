/*
 * Holds one app-state or resource entry as four ints: an id, an entity value, a mode and a speech
 * mode. The constructors choose starting values from the mode or kind. StateSnapshot writes the
 * fields as appStateID, entity and speechMode, or for resources as resourceID, entity and
 * permanentEntity.
 */
package app.pc;

public final class StateEntry {
    public int appStateId;
    public int entity;
    public int mode;
    public int speechMode;

    /**
     * For any mode but 1, entity starts at 0 and speechMode at -1, so (5, 0) gives entity 0 and
     * speechMode -1.
     */
    public StateEntry(int appStateId, int mode) {
        this.mode = mode;
        if (mode != 1) {
            this.entity = 0;
            this.speechMode = -1;
            this.appStateId = appStateId;
            return;
        }
        // Mode 1 entries start with entity and speech mode set to 2
        this.entity = 2;
        this.speechMode = 2;
        this.appStateId = appStateId;
    }

    /**
     * Kind 2 sets all four fields to 0; every other kind sets all of them to -255.
     */
    public StateEntry(int kind) {
        if (kind != 2) {
            this.mode = -255;
            this.appStateId = -255;
            this.entity = -255;
            this.speechMode = -255;
            return;
        }
        this.mode = 0;
        this.appStateId = 0;
        this.entity = 0;
        this.speechMode = 0;
    }

    /**
     * Both branches store the value, so entity is set whatever the mode is.
     */
    public void setEntity(int entity) {
        switch (this.mode) {
            case 0:
                this.entity = entity;
                return;
            default:
                this.entity = entity;
                return;
        }
    }

    /**
     * Leaves all four fields at the Java default of 0.
     */
    public StateEntry() {
    }
}
