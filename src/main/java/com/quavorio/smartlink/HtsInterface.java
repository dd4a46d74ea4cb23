/*
 * Defines a Binder IPC interface for trading strings and byte buffers with a service, together
 * with the client side that calls it. asInterface returns the implementation in this process when
 * the binder has one, and otherwise wraps the binder in HtsProxy. Each proxy method writes the
 * interface token and its arguments into a Parcel, makes a blocking transact call with its own
 * code, rethrows any remote exception and then reads the result. The argument order inside each
 * Parcel is the wire format, so it has to match what the service reads.
 */
package com.quavorio.smartlink;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HtsInterface extends IInterface {
    int exchangeBuffer(int lvl, byte[] buffer, int arg1, int arg2) throws RemoteException;

    int sendBuffer(int lvl, byte[] buffer, int arg1, int arg2) throws RemoteException;

    void applyProfile(String str) throws RemoteException;

    String queryValue(String str) throws RemoteException;

    void registerCallback(HtsCallback callback) throws RemoteException;

    public static abstract class HtsStub extends Binder implements HtsInterface {
        public static HtsInterface asInterface(IBinder localBinder) {
            // A null binder gives a null interface, so callers have to check the result before
            // they use it.
            if (localBinder == null) {
                return null;
            }
            // queryLocalInterface returns an object only when the binder's implementation lives in
            // this process, and then calls go to it directly with no marshalling.
            IInterface localInterface = localBinder.queryLocalInterface("com.quavorio.smartlink.htsInterface");
            if (localInterface != null && (localInterface instanceof HtsInterface)) {
                return (HtsInterface) localInterface;
            }
            return new HtsProxy(localBinder);
        }

        private static class HtsProxy implements HtsInterface {
            private IBinder remote;

            HtsProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            // com.quavorio.smartlink.HtsInterface
            public String queryValue(String str) throws RemoteException {
                // Both parcels come from Parcel.obtain and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so the receiving side can check it against its
                    // descriptor before it reads the arguments.
                    data.writeInterfaceToken("com.quavorio.smartlink.htsInterface");
                    data.writeString(str);
                    // Code 2 selects queryValue; flags 0 makes the call two-way, so it blocks
                    // until the reply arrives.
                    this.remote.transact(2, data, reply, 0);
                    // readException rethrows an exception that the service wrote into the reply,
                    // so it has to run before any result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            // com.quavorio.smartlink.HtsInterface
            public void applyProfile(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.quavorio.smartlink.htsInterface");
                    data.writeString(str);
                    // Code 1 selects applyProfile; the reply holds only a possible exception and
                    // no value.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            // com.quavorio.smartlink.HtsInterface
            public int sendBuffer(int lvl, byte[] buffer, int arg1, int arg2) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.quavorio.smartlink.htsInterface");
                    data.writeInt(lvl);
                    // Parcel writes the array's length and then its bytes, so the service receives
                    // a copy and not a shared reference.
                    data.writeByteArray(buffer);
                    data.writeInt(arg1);
                    data.writeInt(arg2);
                    // Code 3 selects sendBuffer; the reply holds the int result first, followed by
                    // an array.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                    // The bytes returned by the service are copied back into the caller's buffer,
                    // which makes it an in-out parameter. Parcel throws if the returned length
                    // differs: a 16-byte buffer has to come back as exactly 16 bytes.
                    reply.readByteArray(buffer);
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            // com.quavorio.smartlink.HtsInterface
            public int exchangeBuffer(int lvl, byte[] buffer, int arg1, int arg2) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.quavorio.smartlink.htsInterface");
                    data.writeInt(lvl);
                    data.writeByteArray(buffer);
                    data.writeInt(arg1);
                    data.writeInt(arg2);
                    // Code 4 selects exchangeBuffer; its marshalling matches sendBuffer byte for
                    // byte, and only the code differs.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                    reply.readByteArray(buffer);
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            // com.quavorio.smartlink.HtsInterface
            public void registerCallback(HtsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.quavorio.smartlink.htsInterface");
                    // The callback is sent as its binder so the service can call back into this
                    // process; a null callback goes across as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
