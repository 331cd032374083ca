/*
 * Declares a five-method Binder interface and an abstract Stub that serves it. Stub.onTransact
 * reads each incoming transaction code, checks the interface token, reads the arguments from the
 * data parcel, calls the matching abstract method implemented by a subclass, and writes the result
 * to the reply. Codes it does not recognize go to the base Binder.
 */
package com.android.portal;

import android.os.IBinder;

public interface IPortalService extends android.os.IInterface
{
    public abstract static class Stub
        extends android.os.Binder
        implements com.android.portal.IPortalService
    {
        /**
         * Interface token: each call case runs enforceInterface, which throws SecurityException
         * unless the caller wrote this same token first.
         */
        private static final java.lang.String DESCRIPTOR =
            "com.android.portal.IPortalService";

        public Stub()
        {
            // attachInterface lets queryLocalInterface return this object to same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(
            int code,
            android.os.Parcel data,
            android.os.Parcel reply,
            int flags
        )
        throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers a descriptor query with the token itself; no token check is done here.
                case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                case getResolutionMode:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        int val = this.getResolutionMode();
                        // writeNoException must come before the result, so the caller's exception
                        // check succeeds before it reads the int.
                        reply.writeNoException();
                        reply.writeInt(val);
                        return true;
                    }
                case setResolutionMode:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        int res = data.readInt();
                        this.setResolutionMode(res);
                        reply.writeNoException();
                        return true;
                    }
                case getAvailableResolutions:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        int[] res = this.getAvailableResolutions();
                        reply.writeNoException();
                        reply.writeIntArray(res);
                        return true;
                    }
                case cancel:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        int id = data.readInt();
                        this.cancel(id);
                        reply.writeNoException();
                        return true;
                    }
                case notify:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        int id = data.readInt();
                        android.app.Notification notification;
                        // A nonzero flag means a Notification parcel follows; zero passes null to
                        // notify. For example, a caller that writes 0 sends no notification body.
                        int _i = data.readInt();
                        if (_i != 0)
                        {
                            notification = android.app.Notification
                                .CREATOR
                                .createFromParcel(data);
                        }
                        else
                        {
                            notification = null;
                        }

                        this.notify(id, notification);
                        reply.writeNoException();
                        return true;
                    }
            }
            // Binder.onTransact handles the standard system codes and returns false for any other
            // code.
            return super.onTransact(
                code,
                data,
                reply,
                flags
            );
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and they must stay identical to what
         * callers send.
         */
        static final int getResolutionMode = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int setResolutionMode = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int getAvailableResolutions = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int cancel = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int notify = IBinder.FIRST_CALL_TRANSACTION + 4;
    }

    int getResolutionMode()
    throws android.os.RemoteException;

    void setResolutionMode(int res)
    throws android.os.RemoteException;

    int[] getAvailableResolutions()
    throws android.os.RemoteException;

    void cancel(final int id)
    throws android.os.RemoteException;

    void notify(final int id, final android.app.Notification notification)
    throws android.os.RemoteException;
}
