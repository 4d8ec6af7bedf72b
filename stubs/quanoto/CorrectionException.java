package quanoto;

/** Stand-in for ZXing's ReedSolomonException, thrown by the dead decode role of app.handlers.GenericTask. */
public final class CorrectionException extends Exception {
    public CorrectionException(String message) {
        super(message);
    }
}
