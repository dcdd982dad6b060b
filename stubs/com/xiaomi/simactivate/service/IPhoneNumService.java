// Stand-in for the binder interface of the phone maker's system phone-number service
// (what MiuiPhoneNumKeeper binds to). In-process only: asInterface takes the local binder.
package com.xiaomi.simactivate.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPhoneNumService extends IInterface {

    Bundle blockObtainPhoneNum(int version, String appId, int slotId, boolean needVerify) throws RemoteException;

    boolean invalidatePhoneNum(int version, String appId, int slotId) throws RemoteException;

    boolean invalidateVerifiedToken(int version, String appId, int slotId) throws RemoteException;

    abstract class Stub extends Binder implements IPhoneNumService {
        private static final String DESCRIPTOR = "com.xiaomi.simactivate.service.IPhoneNumService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPhoneNumService asInterface(IBinder binder) {
            return (IPhoneNumService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
