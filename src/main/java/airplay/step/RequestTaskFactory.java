package airplay.step;

import codec.JsonCodec;
import codec.JsonMap;
import app.lorlanor.step.BaseStep;
import app.lorlanor.step.ConnectionManager;
import app.core.TaskHolder;
import app.core2.DispatchHolder;
import app.handlers.GenericTask;
import modes.DisplayModes;
import reactive.RxMaybe;
import app.pc.SessionState;
import app.util.AppUtils;
import wrapper.WrappedMaybe;
import wrapper.WrapperTask;

public final class RequestTaskFactory extends BaseStep {
    
    // Selects which request this step builds in createTask
    public final int type;
    
    public RequestTaskFactory(ConnectionManager con, SessionState stt, int type) {
        super(con, stt);
        this.type = type;
    }
    
    /**
     * Builds the request for this step's type. Any type outside 0 to 6 falls through to the final
     * default task.
     */
    public final RxMaybe createTask(Object arg1) {
        switch (this.type) {
            case 0: {
                return new WrappedMaybe(new WrapperTask(0, new TaskHolder(16, this, arg1)), new GenericTask(24,this), 0);
            }
            case 1: {
                // With no payload given, a JSON body of the display modes is built. If encoding
                // throws, the failure is logged and the one-byte {0} buffer is sent instead.
                if (arg1 == null) {
                    byte[] buf = new byte[]{0};
                    JsonMap json = new JsonMap();
                    json.putObject("params", DisplayModes.params());
                    json.putString("modesChanged", "type");
                    try {
                        buf = JsonCodec.encode(json);
                    } catch(Exception e) {
                        AppUtils.logThrowableWithTag(e, "CS07262318");
                    }
                    arg1 = buf;
                }
                // A payload passed in by the caller must already be a byte array, or this cast
                // throws.
                return new WrappedMaybe(new WrapperTask(0, new DispatchHolder(this, (byte[])arg1, 15)), new GenericTask(25, this), 0);
            }
            case 2: {
                return new WrappedMaybe(new WrapperTask(0, new FeedbackTask(this)), new FeedbackTask(this), 0);
            }
            case 3: {
                return new WrappedMaybe(new WrapperTask(0, new TaskHolder(17, this, arg1)), new GenericTask(26,this), 0);
            }
            case 4: {
                return new WrappedMaybe(new WrapperTask(0, new RecordStep(this)), new RecordStep(this), 0);
            }
            case 5: {
                return new WrappedMaybe(new WrapperTask(0, new CommandStep(this)), new CommandStep(this), 0);
            }
            case 6: {
                // Type 6 alone returns the bare task, with no second handler attached.
                return new WrapperTask(0, new DispatchHolder(16, this, arg1));
            }
        }
        return new WrappedMaybe(new WrapperTask(0, new TaskHolder(18, this, arg1)), new GenericTask(27,this), 0);
    }
}
