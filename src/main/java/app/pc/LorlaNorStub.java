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

    public LorlaNorStub(LorlaNorService lorlaNorService) {
        super();
        this.service = lorlaNorService;
        attachInterface(this, "com.alvanor.lanberex.conn.ILorlaNorService");
    }

    public boolean dispatchTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        int i3 = 0;
        if (i >= 1 && i <= 16777215) {
            parcel.enforceInterface("com.alvanor.lanberex.conn.ILorlaNorService");
        }
        if (i == 1598968902) {
            parcel2.writeString("com.alvanor.lanberex.conn.ILorlaNorService");
            return true;
        }
        LorlaNorService lorlaNorService = service;
        switch (i) {
            case 1:
                Logger.log("iPcService exit");
                parcel2.writeNoException();
                return true;
            case 2:
                int myPid = Process.myPid();
                parcel2.writeNoException();
                parcel2.writeInt(myPid);
                return true;
            case 3:
                Float f = MainApplication.lineageBuildVersion;
                parcel2.writeNoException();
                parcel2.writeInt(401631);
                return true;
            case 4:
                String readString = parcel.readString();
                Single of = Single.just(0);
                TaskHolder taskHolder = new TaskHolder(14, this, readString);
                of.map(taskHolder).subscribeOn(SchedulerHolder.secondaryScheduler).subscribe();
                parcel2.writeNoException();
                parcel2.writeInt(1);
                return true;
            case 5:
                Logger.log("iPcService test");
                parcel2.writeNoException();
                return true;
            case 6:
                parcel.readInt();
                parcel2.writeNoException();
                return true;
            case 7:
                if (parcel.readInt() != 0) {
                    i3 = 1;
                }
                lorlaNorService.getSystemService(UiModeManager.class).setNightMode(i3 != 0 ? 2 : 1);
                parcel2.writeNoException();
                return true;
            case 8:
                lorlaNorService.dispatchKeyCode(parcel.readInt());
                parcel2.writeNoException();
                return true;
            case 9:
                String str = MainApplication.deviceId;
                if (str == null) {
                    str = "00000000";
                }
                parcel2.writeNoException();
                parcel2.writeString(str);
                return true;
            default:
                return super.onTransact(i, parcel, parcel2, i2);
        }
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        return dispatchTransact(i, parcel, parcel2, i2);
    }
}
