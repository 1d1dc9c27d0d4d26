/*
 * Keeps the assistant service interface from the latest bind and forwards subscribe, unsubscribe
 * and post to it, while subclasses learn of connects and disconnects through two abstract hooks.
 * The field is set before onAssistantConnected runs and cleared before onAssistantDisconnected
 * runs, so isConnectedToAssistant already reflects the new state inside each hook. A
 * RemoteException is logged, then turned into a false return or dropped.
 */
package com.facebook.assistant.sdk.app.client.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.assistant.sdk.app.aidl.IAssistantService;

import javax.annotation.Nullable;

/**
 * Holds the binding to the assistant service and calls it through IAssistantService.
 */
public abstract class AssistantSDKConnection implements ServiceConnection {

    private static final String TAG = "AssistantSDKConnection";

    @Nullable
    private IAssistantService mAssistantService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface wraps a remote binder in a proxy, or returns the local implementation when
        // the service is in the same process.
        mAssistantService = IAssistantService.Stub.asInterface(binder);
        onAssistantConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mAssistantService = null;
        onAssistantDisconnected();
    }

    protected abstract void onAssistantConnected();

    protected abstract void onAssistantDisconnected();

    public boolean isConnectedToAssistant() {
        return mAssistantService != null;
    }

    /**
     * Stores the token the service returns on the subscription, so unsubscribe can hand it back.
     * mAssistantService is dereferenced without a check, so call this only while connected.
     */
    public boolean subscribe(AssistantSubscription subscription) {
        try {
            subscription.setToken(mAssistantService.subscribe(
                    subscription.getSubscriberKey(), subscription.getSubscriber()));
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public boolean unsubscribe(AssistantSubscription subscription) {
        try {
            mAssistantService.unsubscribe(subscription.getSubscriberKey(), subscription.getToken());
            // The token is cleared only after the remote call succeeds; on a RemoteException the
            // subscription keeps its token.
            subscription.setToken(null);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Fire and forget: a remote failure is only logged, and the caller is not told.
     */
    public void post(String key, String action, Bundle message) {
        try {
            mAssistantService.post(key, action, message);
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
