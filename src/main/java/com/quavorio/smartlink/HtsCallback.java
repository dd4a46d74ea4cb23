/*
 * Defines the callback interface that a remote HTS service calls back into, plus a Binder stub
 * that unpacks incoming transactions and dispatches them. Transaction code 1 carries one string
 * and calls onPackageChanged; code 2 carries two strings and calls onStatusUpdate. Subclasses of
 * the stub supply those two methods.
 */
package com.quavorio.smartlink;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HtsCallback extends IInterface {

    void onPackageChanged(String packageName);

    void onStatusUpdate(String packageName, String status);

    abstract class HtsCallbackStub extends Binder implements HtsCallback {

        /**
         * Registers this binder under the interface descriptor, so a local queryLocalInterface
         * lookup returns this object itself.
         */
        public HtsCallbackStub() {
            this.attachInterface(this, "com.quavorio.smartlink.htsCallbackInterface");
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
            // Each handled code first verifies that the caller wrote the same descriptor, which
            // makes enforceInterface throw SecurityException on a mismatch, and then reads the
            // strings in the order they were written.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.quavorio.smartlink.htsCallbackInterface");
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.quavorio.smartlink.htsCallbackInterface");
                    String packageName;
                    packageName = data.readString();
                    this.onPackageChanged(packageName);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.quavorio.smartlink.htsCallbackInterface");
                    String packageName;
                    packageName = data.readString();
                    String status;
                    status = data.readString();
                    this.onStatusUpdate(packageName, status);
                    reply.writeNoException();
                    return true;
                }
                // Unknown codes fall through to Binder's default handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
