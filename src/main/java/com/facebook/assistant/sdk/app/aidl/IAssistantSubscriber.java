/*
 * Defines the callbacks a subscriber exposes (onMessage, onActivated, onDeactivated and onError),
 * along with the binder plumbing that lets another process invoke them. A subscriber extends Stub
 * and is passed as a binder to IAssistantService.subscribe. That service's onTransact turns the
 * binder back into an IAssistantSubscriber through Stub.asInterface, usually as a Proxy. Each
 * Proxy method parcels its arguments and sends a numbered transaction, which Stub.onTransact
 * decodes and dispatches to the subscriber's own method. The two string-plus-Bundle calls share
 * one null-flag encoding for the Bundle, the two string-only calls send two strings, and for each
 * code Proxy's write order must match onTransact's read order.
 */
package com.facebook.assistant.sdk.app.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAssistantSubscriber extends IInterface {
    void onMessage(String message, Bundle params) throws RemoteException;

    void onActivated(String message, String token) throws RemoteException;

    void onDeactivated(String message, String token) throws RemoteException;

    void onError(String message, Bundle error) throws RemoteException;

    abstract class Stub extends Binder implements IAssistantSubscriber {
        /**
         * Token written ahead of each Proxy call's arguments and checked by enforceInterface on
         * arrival; it must be identical on both sides.
         */
        private static final String DESCRIPTOR = "com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber";
        /**
         * Codes 1 to 4 tie each Proxy method to its case in onTransact; both sides must agree on
         * every number.
         */
        static final int TRANSACTION_onMessage = 1;
        static final int TRANSACTION_onActivated = 2;
        static final int TRANSACTION_onDeactivated = 3;
        static final int TRANSACTION_onError = 4;

        /**
         * Attaches this object under DESCRIPTOR so that asInterface can return it directly when
         * the caller is in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Resolves a binder the same way as the service's asInterface but with nested checks. A
         * null binder gives null, and a local IAssistantSubscriber is returned as is. Anything
         * else, including a local interface of another type, falls through to a new Proxy.
         */
        public static IAssistantSubscriber asInterface(IBinder obj) {
            IInterface local;

            if (obj == null) {
                return null;
            } else {
                local = obj.queryLocalInterface(DESCRIPTOR);
                if (local != null )  {
                    if(local instanceof IAssistantSubscriber) {
                        return (IAssistantSubscriber) local;
                    }
                }
            }
            return new Proxy(obj);
        }

        /**
         * Unlike the service's dispatcher, unknown codes reach super.onTransact after the switch
         * rather than through a default label. Each case checks the token, reads its arguments in
         * Proxy's write order, calls the method and writes the no-exception marker; none of these
         * calls write a result value.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Bundle _arg1;
                    // Example: a Proxy onMessage call with null params writes 0 here, so _arg1
                    // becomes null and nothing further is read; a call with a Bundle writes 1 and
                    // the Bundle follows.
                    if ((0 != data.readInt())) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onMessage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onActivated:
                    data.enforceInterface(DESCRIPTOR);
                    // Message is read before token, matching Proxy's write order; swapping these
                    // reads would swap the two values silently.
                    String _arg0_ = data.readString();
                    String _arg1_ = data.readString();
                    this.onActivated(_arg0_, _arg1_);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDeactivated:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0__ = data.readString();
                    String _arg1__ = data.readString();
                    this.onDeactivated(_arg0__, _arg1__);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0___ = data.readString();
                    android.os.Bundle _arg1___;
                    // Same null flag as onMessage: 0 gives a null error Bundle, any other value
                    // means one follows.
                    if ((0 != data.readInt())) {
                        _arg1___ = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1___ = null;
                    }
                    this.onError(_arg0___, _arg1___);
                    reply.writeNoException();
                    return true;
            }
            // Codes not matched above, for example one sent by a newer caller that this side does
            // not know, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side object used when the subscriber lives in another process. Each method fills
         * a fresh data parcel and calls transact on mRemote. sDefaultImpl is one static fallback
         * for all instances in the process.
         */
        private static class Proxy implements IAssistantSubscriber {
            public static IAssistantSubscriber sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote){
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onMessage(String _arg0, Bundle params) throws RemoteException {
                // Parcels are taken from the pool here and always recycled in finally, including
                // on the fallback path and when readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0);
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Blocking call with flags 0, so the calling thread waits until the
                    // subscriber's onTransact returns; a slow callback holds up the sender.
                    boolean _status = mRemote.transact(IAssistantSubscriber.Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    // Used only when transact reports the call was not handled and a fallback has
                    // been installed; the reply is then not read.
                    if (!_status && IAssistantSubscriber.Stub.getDefaultImpl() != null) {
                        IAssistantSubscriber.Stub.getDefaultImpl().onMessage(_arg0, params);
                        return;
                    }
                    // Rethrows an exception the subscriber side recorded in the reply; on success
                    // it just consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onActivated(String _arg0, String token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0);
                    // Token goes after the message string, which is the order onTransact reads
                    // them back.
                    _data.writeString(token);
                    boolean _status = mRemote.transact(IAssistantSubscriber.Stub.TRANSACTION_onActivated, _data, _reply, 0);
                    if (!_status && IAssistantSubscriber.Stub.getDefaultImpl() != null) {
                        IAssistantSubscriber.Stub.getDefaultImpl().onActivated(_arg0, token);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDeactivated(String _arg0, String token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0);
                    _data.writeString(token);
                    boolean _status = mRemote.transact(IAssistantSubscriber.Stub.TRANSACTION_onDeactivated, _data, _reply, 0);
                    if (!_status && IAssistantSubscriber.Stub.getDefaultImpl() != null) {
                        IAssistantSubscriber.Stub.getDefaultImpl().onDeactivated(_arg0, token);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onError(String _arg0, android.os.Bundle error) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0);
                    // Writes 1 plus the Bundle, or 0 for null, to match the flag check in
                    // onTransact.
                    if ((error != null)) {
                        _data.writeInt(1);
                        error.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(IAssistantSubscriber.Stub.TRANSACTION_onError, _data, _reply, 0);
                    if (!_status && IAssistantSubscriber.Stub.getDefaultImpl() != null) {
                        IAssistantSubscriber.Stub.getDefaultImpl().onError(_arg0, error);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Sets the shared fallback once. A second call throws IllegalStateException even when impl
         * is null, and a null impl with nothing set returns false without changing anything.
         */
        public static boolean setDefaultImpl(IAssistantSubscriber impl) {
            if (IAssistantSubscriber.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                IAssistantSubscriber.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAssistantSubscriber getDefaultImpl() {
            return IAssistantSubscriber.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Implementation that ignores every callback and returns null from asBinder, so it has no
     * binder to hand to another process.
     */
    class Default implements IAssistantSubscriber {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onMessage(String message, Bundle params) throws RemoteException {}

        @Override
        public void onActivated(String message, String token) throws RemoteException {}

        @Override
        public void onDeactivated(String message, String token) throws RemoteException {}

        @Override
        public void onError(String message, Bundle error) throws RemoteException {}
    }
}
