/*
 * Builds the Single for one request step, chosen by the type fixed at construction. Each case
 * wraps a source object in Single.create and, in most cases, chains a flatMap stage built from the
 * same factory. FeedbackTask, RecordStep and CommandStep serve as both source and stage. Types 0
 * and 3, and any value outside 0 to 6, use TaskHolder. Type 1 sends a byte payload through
 * DispatchHolder, and type 6 has no flatMap stage.
 */
package airplay.step;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import app.lorlanor.step.BaseStep;
import app.lorlanor.step.ConnectionManager;
import app.core.TaskHolder;
import app.core2.DispatchHolder;
import app.handlers.GenericTask;
import modes.DisplayModes;
import io.reactivex.rxjava3.core.Single;
import app.pc.SessionState;
import app.util.AppUtils;

public final class RequestTaskFactory extends BaseStep {
    
    // Selects which request this step builds in createTask
    public final int type;
    
    public RequestTaskFactory(ConnectionManager con, SessionState stt, int type) {
        super(con, stt);
        this.type = type;
    }
    
    public final Single createTask(Object payload) {
        switch (this.type) {
            case 0: {
                return Single.create(new TaskHolder(16, this, payload)).flatMap(new GenericTask(24,this));
            }
            case 1: {
                // With no payload given, a plist body of the display modes is built. If encoding
                // throws, the failure is logged and the one-byte {0} buffer is sent instead.
                if (payload == null) {
                    byte[] buf = new byte[]{0};
                    NSDictionary body = new NSDictionary();
                    body.put("params", DisplayModes.params());
                    body.put("type", "modesChanged");
                    try {
                        buf = BinaryPropertyListWriter.writeToArray(body);
                    } catch(Exception e) {
                        AppUtils.logThrowableWithTag(e, "CS07262318");
                    }
                    payload = buf;
                }
                // A non-null payload given for type 1 must be a byte array, or this cast throws
                // ClassCastException.
                return Single.create(new DispatchHolder(this, (byte[])payload, 15)).flatMap(new GenericTask(25, this));
            }
            case 2: {
                return Single.create(new FeedbackTask(this)).flatMap(new FeedbackTask(this));
            }
            case 3: {
                return Single.create(new TaskHolder(17, this, payload)).flatMap(new GenericTask(26,this));
            }
            case 4: {
                return Single.create(new RecordStep(this)).flatMap(new RecordStep(this));
            }
            case 5: {
                return Single.create(new CommandStep(this)).flatMap(new CommandStep(this));
            }
            case 6: {
                // Type 6 returns the DispatchHolder Single directly, with no flatMap stage after
                // it.
                return Single.create(new DispatchHolder(16, this, payload));
            }
        }
        // Any type other than 0 to 6, negative values included, falls through to this default
        // chain.
        return Single.create(new TaskHolder(18, this, payload)).flatMap(new GenericTask(27,this));
    }
}
