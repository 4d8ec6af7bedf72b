package app.lanberex;

import android.widget.Toast;

import app.error.ApiError;
import app.handlers.GenericTask;

import userconfig.handlers.LoginStateFunction;

/**
 * Runnable picked by kind. Kind 4 (run on the UI thread) shows the message of an ApiError from the
 * device login of UserConfigActivity; target is the login GenericTask, value the ApiError.
 */
public final class MessageTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object value;

    public MessageTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4: {
                GenericTask task = (GenericTask) target;
                ApiError error = (ApiError) value;
                Toast.makeText(((LoginStateFunction) task.payload).activity, error.message, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
