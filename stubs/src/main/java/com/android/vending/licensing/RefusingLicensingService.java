package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's licensing service on the device: it answers every checkLicense call
 * with code 1 (not licensed) and no signed data. It holds no key and signs nothing.
 */
public class RefusingLicensingService extends Binder
{
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        if (code != FIRST_CALL_TRANSACTION)
        {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.android.vending.licensing.ILicensingService");
        data.readLong();
        data.readString();
        IBinder listener = data.readStrongBinder();

        Parcel answer = Parcel.obtain();
        answer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
        answer.writeInt(1);
        // Null signed data and signature; Play signs its not-licensed answers too.
        answer.writeString(null);
        answer.writeString(null);
        listener.transact(FIRST_CALL_TRANSACTION, answer, null, FLAG_ONEWAY);
        answer.recycle();
        return true;
    }
}
