/*
 * Requests a shared memory region from a service over a raw Binder call and wraps it in a handle.
 * The single static method writes an interface token into a pooled request parcel, sends a fixed
 * transaction code, checks the reply's leading status int, then reads the region as a parcelable.
 * Both parcels are recycled in the finally block, and every path that yields no region ends in an
 * IOException.
 */
package com.bosch.myspin.serversdk;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;

/**
 * Manager class used for request memory area shared with mySPIN service.
 */
@RequiresApi(Build.VERSION_CODES.O_MR1)
public final class SharedMemoryManager extends BaseManager {

    /**
     * Specific log component for this logs.
     */
    private static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;

    @NonNull
    public static SharedMemoryHandle requestSharedMemory(IBinder serviceBinder) throws IOException {
        Logger.logDebug(logComponent, "SharedMemoryManager/requestSharedMemoryFromService()");

        android.os.SharedMemory shmRet = null;

        // The null check comes before any parcel is obtained, so nothing needs recycling on this
        // path.
        if (serviceBinder == null) {
            throw new IllegalArgumentException("Argument IBinder must no be null");
        }

        Parcel send = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        //requires conforming to 'com.bosch.de.myspin.android.appsdk.service.ICarConnectionClient' protocol
        final int transactionCode = 0x1001;

        try {
            send.writeInterfaceToken("com.bosch.de.myspin.android.appsdk.service.ICarConnectionClient");
            serviceBinder.transact(transactionCode, send, reply, 0);

            if (reply == null) {
                throw new IOException("Reply parcel is null");
            }

            // The reply starts with a status int where 0 means success, followed by the
            // parcelable.
            final int replyPrefix = reply.readInt();

            if (replyPrefix != 0) {
                throw new IOException("Reply content prefix error. Reply prefix: [" + replyPrefix + " ]");
            }

            shmRet = reply.readParcelable(android.os.SharedMemory.class.getClassLoader());

            Logger.logDebug(logComponent, "SharedMemoryManager/requestSharedMemoryFromService:  (AppSDK => Service) found ? " + (shmRet != null));
        } catch (RemoteException e) {
            // A failed transaction is only logged; shmRet stays null, so the call still ends in
            // the IOException below.
            Logger.logError(logComponent, "SharedMemoryManager/requestSharedMemoryFromService. ", e);
        } finally {
            // Recycling runs in finally so that the error paths also return both parcels to the
            // pool.
            if (reply != null)
                reply.recycle();

            send.recycle();
        }
        if (shmRet != null) {
            return new SharedMemoryFactory.SharedMemoryWrapper(shmRet);
        } else {
            throw new IOException("SharedMemory is null");
        }
    }
}
