/*
 * Defines a binder interface with three calls (subscribe, unsubscribe and post) and the two halves
 * that carry those calls between processes. A caller gets an IAssistantService from asInterface.
 * If the binder lives in the same process, asInterface returns the local Stub subclass; otherwise
 * it wraps the binder in a Proxy, which writes each call's arguments into a Parcel and sends them
 * with a numbered transaction. On the receiving side, Stub.onTransact reads the arguments back and
 * calls the concrete implementation, so the write order in Proxy and the read order in onTransact
 * must stay matched. subscribe sends an IAssistantSubscriber binder along with the id and gets a
 * string back.
 */
package com.facebook.assistant.sdk.app.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAssistantService extends IInterface {

    String subscribe(String id, IAssistantSubscriber callback) throws RemoteException;

    void unsubscribe(String id, String token) throws RemoteException;

    void post(String id, String action, Bundle args) throws RemoteException;

    abstract class Stub extends Binder implements IAssistantService {
        /**
         * Interface token that each Proxy call writes first and that enforceInterface checks in
         * onTransact; both ends must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.facebook.assistant.sdk.app.aidl.IAssistantService";
        /**
         * Transaction codes shared by Proxy and onTransact; changing a number on one side only
         * sends calls to the wrong method or to super.onTransact.
         */
        static final int TRANSACTION_subscribe = 1;
        static final int TRANSACTION_unsubscribe = 2;
        static final int TRANSACTION_post = 3;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when caller and service share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the local object itself when queryLocalInterface
         * finds one of this type, so calls run directly with no parceling. Otherwise returns a new
         * Proxy over the binder.
         */
        public static IAssistantService asInterface(IBinder obj) {
            IInterface local;
            if (obj == null) {
                return null;
            } else {
                local = obj.queryLocalInterface(DESCRIPTOR);
                if (local != null && local instanceof IAssistantService) {
                    return (IAssistantService) local;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        /**
         * Dispatches an incoming transaction by code: INTERFACE_TRANSACTION answers with the
         * descriptor and unknown codes go to Binder's own handling. Each known code checks the
         * token, reads its arguments in the order Proxy wrote them, runs the method and writes the
         * no-exception marker before any result. The default label sits first in source, but the
         * switch still matches each known code to its own case.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
                case TRANSACTION_subscribe:
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    // The callback binder is wrapped through
                    // IAssistantSubscriber.Stub.asInterface, so a null binder from the caller
                    // arrives here as a null callback.
                    com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber _arg1 = com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber.Stub.asInterface(data.readStrongBinder());
                    java.lang.String _result = this.subscribe(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case TRANSACTION_unsubscribe:
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0_ = data.readString();
                    java.lang.String _arg1_ = data.readString();
                    this.unsubscribe(_arg0_, _arg1_);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_post:
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0__ = data.readString();
                    java.lang.String _arg1__ = data.readString();
                    android.os.Bundle _arg2;
                    // A leading int says whether a Bundle follows. A value of 0 means the caller
                    // passed null and nothing more is read; any other value means the Bundle is
                    // parcelled right after it.
                    if ((0 != data.readInt())) {
                        _arg2 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.post(_arg0__, _arg1__, _arg2);
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * Caller-side object that turns each method call into a blocking transact on mRemote, with
         * flags 0 so the reply is waited for. sDefaultImpl is a static fallback shared by all
         * Proxy instances in the process.
         */
        private static class Proxy implements IAssistantService {
            public static IAssistantService sDefaultImpl;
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

            public java.lang.String subscribe(java.lang.String _arg0, com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber _arg1) throws android.os.RemoteException {
                // Both parcels come from Parcel's pool and are recycled in finally, whether
                // transact succeeds, the fallback runs or an exception is thrown; nothing may
                // touch them after that.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0);
                    // A null callback is sent as a null binder rather than failing here.
                    _data.writeStrongBinder((((_arg1 != null)) ? (_arg1.asBinder()) : (null)));
                    boolean _status = mRemote.transact(TRANSACTION_subscribe, _data, _reply, 0);
                    // When transact returns false and a default implementation is set, the call is
                    // handed to it and its return value is used instead of reading the reply.
                    if (!_status && IAssistantService.Stub.getDefaultImpl() != null) {
                        return IAssistantService.Stub.getDefaultImpl().subscribe(_arg0, _arg1);
                    }
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result string is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void unsubscribe(java.lang.String _arg0, java.lang.String _arg1) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0);
                    _data.writeString(_arg1);
                    boolean _status = mRemote.transact(TRANSACTION_unsubscribe, _data, _reply, 0);
                    if (!_status && IAssistantService.Stub.getDefaultImpl() != null) {
                        IAssistantService.Stub.getDefaultImpl().unsubscribe(_arg0, _arg1);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void post(java.lang.String _arg0, java.lang.String _arg1, android.os.Bundle _arg2) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0);
                    _data.writeString(_arg1);
                    // Mirrors the flag read in onTransact: 1 followed by the Bundle's contents, or
                    // 0 alone for null.
                    if((_arg2 != null)) {
                        _data.writeInt(1);
                        _arg2.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(TRANSACTION_post, _data, _reply, 0);
                    if (!_status && IAssistantService.Stub.getDefaultImpl() != null) {
                        IAssistantService.Stub.getDefaultImpl().post(_arg0, _arg1, _arg2);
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
         * Installs the fallback at most once per process. A second call throws even when impl is
         * null, and a null impl with nothing set just returns false.
         */
        public static boolean setDefaultImpl(IAssistantService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAssistantService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * No-op implementation: subscribe returns null, the other calls do nothing and asBinder
     * returns null, so there is no binder to send across processes.
     */
    class Default implements IAssistantService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String subscribe(String id, IAssistantSubscriber callback) throws RemoteException {
            return null;
        }

        @Override
        public void unsubscribe(String id, String token) throws RemoteException {}

        @Override
        public void post(String id, String action, Bundle args) throws RemoteException {}
    }
}
