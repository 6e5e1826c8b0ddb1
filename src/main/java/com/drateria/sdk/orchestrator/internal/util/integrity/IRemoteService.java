/*
 * Defines a one-call binder protocol that answers whether the device is compromised, across
 * processes. A service extends Stub and implements isDeviceCompromised; onTransact unpacks each
 * incoming call, runs it and writes the answer back as an int. A client passes the IBinder it got
 * from binding to asInterface. That returns the object itself when it lives in the same process,
 * or else a Proxy that marshals the call. Both sides must agree on DESCRIPTOR and the transaction
 * code, since the interface token is checked before the method runs.
 */
package com.drateria.sdk.orchestrator.internal.util.integrity;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of the isolated integrity service, as its binder speaks it across processes.
 */
public interface IRemoteService extends IInterface {

    boolean isDeviceCompromised() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteService {

        private static final String DESCRIPTOR = "com.drateria.sdk.orchestrator.internal.util.integrity.IRemoteService";
        /**
         * Call codes for user methods start at FIRST_CALL_TRANSACTION; lower values belong to the
         * system.
         */
        private static final int TRANSACTION_IS_DEVICE_COMPROMISED = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns this
            // object and asInterface skips the proxy within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy that calls across.
         */
        public static IRemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteService) {
                return (IRemoteService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_IS_DEVICE_COMPROMISED) {
                // Throws SecurityException when the token the Proxy wrote differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                boolean compromised = isDeviceCompromised();
                // The no-exception header must come before the result, because the Proxy calls
                // readException first and then readInt, in that order.
                reply.writeNoException();
                reply.writeInt(compromised ? 1 : 0);
                return true;
            }
            // Codes other than this one go to Binder, which handles the system codes and returns
            // false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isDeviceCompromised() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous, so reply is filled before transact
                    // returns.
                    mRemote.transact(TRANSACTION_IS_DEVICE_COMPROMISED, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // In finally, so both parcels go back to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
