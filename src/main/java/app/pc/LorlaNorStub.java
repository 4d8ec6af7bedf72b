/*
 * Implements the server side of a Binder interface for LorlaNorService, mapping transaction codes
 * 1 to 9 onto service calls. onTransact forwards to dispatchTransact, which checks the interface
 * token and answers the descriptor query. For each known code it writes a no-exception header
 * followed by any result, and unknown codes fall through to the default Binder handling. Every
 * call runs on the Binder thread except code 4, which hands its string to an RxJava scheduler.
 */
package app.pc;

import android.app.UiModeManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import app.core.TaskHolder;
import app.registry.SchedulerHolder;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import app.logger.Logger;
import io.reactivex.rxjava3.core.Single;

public final class LorlaNorStub extends Binder implements IInterface {
    public final LorlaNorService service;

    public LorlaNorStub(LorlaNorService service) {
        super();
        this.service = service;
        // Registering the descriptor lets queryLocalInterface in the same process return this
        // object directly.
        attachInterface(this, "com.alvanor.lanberex.conn.ILorlaNorService");
    }

    public boolean dispatchTransact(int code, Parcel request, Parcel reply, int flags) throws RemoteException {
        int night = 0;
        // Only call codes in the user range carry the interface token; a mismatched token makes
        // enforceInterface throw, so such calls never reach the switch.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            request.enforceInterface("com.alvanor.lanberex.conn.ILorlaNorService");
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.alvanor.lanberex.conn.ILorlaNorService");
            return true;
        }
        LorlaNorService lorlaNorService = service;
        switch (code) {
            case 1:
                // Code 1 only logs and replies.
                Logger.log("iPcService exit");
                reply.writeNoException();
                return true;
            case 2:
                int myPid = Process.myPid();
                reply.writeNoException();
                reply.writeInt(myPid);
                return true;
            case 3:
                Float f = MainApplication.lineageBuildVersion;
                reply.writeNoException();
                // Code 3 always replies with the fixed value 401631.
                reply.writeInt(401631);
                return true;
            case 4:
                String readString = request.readString();
                // The reply of 1 is written as soon as the work is scheduled, so it reports that
                // the call was accepted, not what TaskHolder did.
                Single of = Single.just(0);
                TaskHolder taskHolder = new TaskHolder(14, this, readString);
                of.map(taskHolder).subscribeOn(SchedulerHolder.secondaryScheduler).subscribe();
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            case 5:
                Logger.log("iPcService test");
                reply.writeNoException();
                return true;
            case 6:
                // Code 6 consumes its int argument and otherwise does nothing.
                request.readInt();
                reply.writeNoException();
                return true;
            case 7:
                // Any nonzero argument selects night mode value 2; zero selects 1.
                if (request.readInt() != 0) {
                    night = 1;
                }
                lorlaNorService.getSystemService(UiModeManager.class).setNightMode(night != 0 ? 2 : 1);
                reply.writeNoException();
                return true;
            case 8:
                lorlaNorService.dispatchKeyCode(request.readInt());
                reply.writeNoException();
                return true;
            case 9:
                String deviceId = MainApplication.deviceId;
                if (deviceId == null) {
                    // When deviceId is null the fixed string "00000000" is sent instead, so the
                    // reply string is never null.
                    deviceId = "00000000";
                }
                reply.writeNoException();
                reply.writeString(deviceId);
                return true;
            default:
                // Codes other than 1 to 9 and the descriptor query go to the Binder default
                // handling.
                return super.onTransact(code, request, reply, flags);
        }
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel request, Parcel reply, int flags) throws RemoteException {
        return dispatchTransact(code, request, reply, flags);
    }
}
