/*
 * Client that registers voice commands with an assistant service. Any call that needs the service
 * goes through executeOrConnect, which binds on first use and parks the work in a
 * SafeServiceExecutor until the connection callback marks it ready. activate must come first: it
 * stores app id, context and device type, and its queued task subscribes a callback stub. That
 * stub drops messages for other app ids and routes the rest, by action id, to the callbacks stored
 * at registration. Atomic flags track connecting, bound, active and subscribed state; the
 * disconnect callback and shutdown reset them.
 */
package com.facebook.assistant.sdk.app.client.voicecommands;

import static com.facebook.assistant.sdk.app.client.core.AssistantServiceContract.ACTION_REGISTER_VOICE_ACTIONS;
import static com.facebook.assistant.sdk.app.client.core.AssistantServiceContract.ERROR_DETAILS_KEY;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber;
import com.facebook.assistant.sdk.app.client.core.AssistantSDKConnection;
import com.facebook.assistant.sdk.app.client.core.AssistantSDKConnectionHelper;
import com.facebook.assistant.sdk.app.client.core.AssistantSubscription;
import com.facebook.assistant.sdk.app.client.core.DeviceType;
import com.facebook.assistant.sdk.app.client.core.SafeServiceExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

public class VoiceCommandSDK implements VoiceCommandInterface {

    private static final String TAG = "VoiceCommandSDK";

    /**
     * Queues work submitted before the connection is ready; its ready flag also serves as the
     * "connected" test in executeOrConnect and shutdown.
     */
    private final SafeServiceExecutor mSafeServiceExecutor = new SafeServiceExecutor();
    /**
     * True from a bind request until the connection callback fires, the bind fails, or shutdown
     * resets it; only one bind is issued while it is set.
     */
    private final AtomicBoolean mIsConnecting = new AtomicBoolean();
    private final AtomicBoolean mIsActive = new AtomicBoolean();
    /**
     * Records whether bindService succeeded, so shutdown knows whether an unbind is owed.
     */
    private final AtomicBoolean mIsBound = new AtomicBoolean();
    /**
     * Set from the result of subscribing the callback stub; each queued task checks it before
     * posting to the service.
     */
    private final AtomicBoolean mIsSubscribed = new AtomicBoolean();
    /**
     * Stays null with the no-argument constructor until the five-argument activate supplies a
     * context.
     */
    private Context mContext;
    private boolean mInDevelopment;
    private String mAppId;
    private DeviceType mDeviceType;
    @Nullable
    private SessionStateCallback mSessionStateCallback;

    private final AssistantSDKConnection mAssistantConnection = new AssistantSDKConnection() {
        @Override
        protected void onAssistantConnected() {
            mIsConnecting.set(false);
            Log.d(TAG, "OnAssistantConnected IsConnecting to service: " + mIsConnecting.get());
            // Runs every task queued while binding, in submission order, on the thread that
            // delivers this callback.
            mSafeServiceExecutor.setReady(true);
            Log.d(TAG, "OnAssistantConnected SafeServiceExecutor ready: " + mSafeServiceExecutor.isReady());
        }

        @Override
        protected void onAssistantDisconnected() {
            // With the executor no longer ready, later calls queue again and trigger a fresh bind.
            // Clearing the active flag makes registration be refused until activate runs again.
            mSafeServiceExecutor.setReady(false);
            Log.d(TAG, "onAssistantDisconnected SafeServiceExecutor ready: " + mSafeServiceExecutor.isReady());
            mIsConnecting.set(false);
            mIsActive.set(false);
            mIsSubscribed.set(false);
            Log.d(TAG, "onAssistantDisconnected IsConnecting to service: " + mIsConnecting.get());
        }
    };

    /**
     * Single subscription whose subscriber key is attached to every post this client makes to the
     * service.
     */
    private final AssistantSubscription mCallbackSubscription = new AssistantSubscription(
            "VoiceSdkAssistantCommandCallback", new IAssistantSubscriber.Stub() {

        @Override
        public void onMessage(String type, Bundle message) throws RemoteException {
            if (message != null) {
                Log.d(TAG, "Callback: " + mAppId);
                String appId = message.getString("appId");
                // Messages for another app id are dropped; a message with no appId also fails this
                // test and is dropped.
                if (!mAppId.equals(appId)) {
                    Log.d(TAG, "Ignoring, different appId: " + appId);
                    return;
                }

                // The same lock guards registration and shutdown's clear, so the lookup and the
                // callback see a stable map. The callback runs while the lock is held, so a slow
                // callback delays those calls.
                synchronized (mSubscriptionLock) {
                    String actionId = message.getString("actionId");

                    // An empty action id is rejected, but a null one falls through to the lookup.
                    // A HashMap allows a null key, so it is delivered only if a callback was
                    // stored under null.
                    if (actionId != null && actionId.isEmpty()) {
                        Log.e(TAG, "Empty actionId");
                        return;
                    }

                    if (!mSubscriptions.containsKey(actionId)) {
                        Log.e(TAG, "Not listening for: " + actionId);
                        return;
                    }

                    byte[] commandOutput = message.getByteArray("commandOutput");
                    Bundle slots = message.getBundle("slots");
                    String matchedPhrase = message.getString("matchedPhrase");
                    String interactionId = message.getString("interactionId");
                    String prototypePatternMatched =
                            message.getString("prototypePatternMatched");
                    // containsKey was checked under the same lock, so requireNonNull throws only
                    // if a null callback was registered for this id.
                    Objects.requireNonNull(mSubscriptions.get(actionId)).onCallback(
                            actionId, commandOutput, slots, matchedPhrase, interactionId, prototypePatternMatched);
                }
            }
        }

        @Override
        public void onError(String subscriberKey, Bundle message) throws RemoteException {
            // Details are appended straight onto the key with no separator: key "k" and details
            // "d" give "kd", which is both logged and passed to onError.
            if (message != null && message.containsKey(ERROR_DETAILS_KEY)) {
                subscriberKey += message.getString(ERROR_DETAILS_KEY);
            }
            Log.e(TAG, "Error from server: " + subscriberKey);
            // The session callback is optional; the three-argument activate always passes null, so
            // these events are then only logged.
            if (mSessionStateCallback != null)
                mSessionStateCallback.onError(subscriberKey);
        }

        @Override
        public void onActivated(String subscriberKey, String packageName) throws RemoteException {
            Log.d(TAG, "Activated " + subscriberKey);
            if (mSessionStateCallback != null)
                mSessionStateCallback.onActivated();
        }

        @Override
        public void onDeactivated(String subscriberKey, String packageName) throws RemoteException {
            Log.d(TAG, "Deactivated " + subscriberKey);
            if (mSessionStateCallback != null)
                mSessionStateCallback.onDeactivated();
        }
    }, null);

    /**
     * Guards check-then-act sequences on mSubscriptions; the synchronized map alone covers only
     * single calls.
     */
    private final Object mSubscriptionLock = new Object();
    private final Map<String, VoiceCommandCallback> mSubscriptions = Collections.synchronizedMap(new HashMap<>());

    /**
     * Leaves the context unset, so the three-argument activate logs and returns until the
     * five-argument one has been called.
     */
    public VoiceCommandSDK() { }

    public VoiceCommandSDK(Context context) {
        mContext = context;
    }


    /**
     * Runs the task now if connected. Otherwise it starts at most one bind and queues the task
     * until the connection is reported. If bindService returns false, the connecting flag is
     * cleared so a later call retries, while the task stays queued.
     */
    private void executeOrConnect(Runnable task) {
        if (mSafeServiceExecutor.isReady()) {
            task.run();
        } else {
            // getAndSet returns the prior value, so only the caller that flips it from false to
            // true binds; concurrent callers just queue their task.
            if (!mIsConnecting.getAndSet(true)) {
                Log.d(TAG, "Connecting: " + mAppId);
                boolean bound = AssistantSDKConnectionHelper.bindService(mContext, mAssistantConnection,
                        mDeviceType, ACTION_REGISTER_VOICE_ACTIONS);
                mIsBound.set(bound);
                if (!bound) mIsConnecting.set(false);
            }
            mSafeServiceExecutor.safeExecute(task);
        }
    }


    @Override
    public void activate(String appId, boolean isDevelopment, DeviceType deviceType) {
        if (mContext == null) {
            Log.e(TAG, "Activate: Context is null");
            return;
        }
        activate(mContext, appId, isDevelopment, deviceType, null);
    }

    @Override
    public void activate(Context context, String appId, boolean isDevelopment, DeviceType deviceType, @Nullable SessionStateCallback sessionStateCallback) {

        // The fields are stored before the null check, so a call with a null context still
        // replaces the previous app id, device type and callback.
        mAppId = appId;
        mContext = context;
        mInDevelopment = isDevelopment;
        mDeviceType = deviceType;
        mSessionStateCallback = sessionStateCallback;

        if (context == null) {
            Log.e(TAG, "Activate: Context is null");
            return;
        }

        Log.d(TAG, "Activate Application: " + mAppId);
        // Marked active before connecting, so register calls made right after activate are
        // accepted and queued behind this task, which subscribes first.
        mIsActive.set(true);
        executeOrConnect(() -> {
            // Subscribing happens inside the task because it needs a live connection; its result
            // decides whether the activation message is posted.
            subscribeToAssistantService();

            if (!mIsSubscribed.get()) {
                Log.e(TAG, "Not subscribed to service, ignoring activate.");
                return;
            }
            Bundle message = new Bundle();
            message.putString("appName", mContext.getPackageName());
            message.putString("appId", mAppId);
            message.putBoolean("inDevelopment", mInDevelopment);
            mAssistantConnection.post(mCallbackSubscription.getSubscriberKey(),
                    "VoiceSdkActivateAssistantApplication", message);
        });
    }

    @Override
    public void deactivate() {
        Log.d(TAG, "Deactivate Application: " + mAppId);
        // Proceeds only when a bind is pending or the app is active; otherwise nothing has been
        // set up to undo.
        if(!mIsConnecting.get() && !mIsActive.get()) {
            Log.e(TAG, "Assistant not connected, ignoring deactivate.");
            return;
        }

        executeOrConnect(() -> {
            if(!mIsSubscribed.get()) {
                Log.e(TAG, "Not subscribed to service, ignoring deactivate.");
                return;
            }
            // The active flag is cleared only after the subscription check passes, so a deactivate
            // that finds no subscription leaves registration allowed.
            mIsActive.set(false);

            Bundle message = new Bundle();
            message.putString("appName", mContext.getPackageName());
            message.putString("appId", mAppId);
            mAssistantConnection.post(mCallbackSubscription.getSubscriberKey(),
                    "VoiceSdkDeActivateAssistantApplication", message);


            // The deactivate message is posted with the subscriber key before this unsubscribe
            // runs.
            unsubscribeFromAssistantService();
        });
    }

    @Override
    public void registerVoiceCommand(String actionId, byte[] commandInput, VoiceCommandCallback callback) {
        Log.d(TAG, "Register Voice Command with appID: " + mAppId + " and actionId: " + actionId);
            // Passing null debug phrases means the message gets no debugPhrase entry.
            registerVoiceCommandInternal(actionId, null, commandInput, callback);
    }

    @Override
    public void registerDebugVoiceCommand(String actionId, ArrayList<String> triggerPhrase, byte[] commandInput, VoiceCommandCallback callback) {
        Log.d(TAG, "Register Debug Voice Command: " + mAppId + "::" + actionId + " [" + triggerPhrase.toString() + "]");
        registerVoiceCommandInternal(actionId, triggerPhrase, commandInput, callback);
    }

    @Override
    public void unregisterVoiceCommand(String actionId) {
        Log.d(TAG, "Unregister Voice Command: " + mAppId);
        // Unlike registration, unregistering neither binds nor queues: with no live connection or
        // subscription it only logs and returns.
        if (!mAssistantConnection.isConnectedToAssistant()) {
            Log.e(TAG, "Assistant not connected, ignoring unregister.");
            return;
        }
        if (!mIsSubscribed.get()) {
            Log.e(TAG, "Not subscribed to service, ignoring unregister.");
            return;
        }

        Bundle message = new Bundle();
        message.putString("appName", mContext.getPackageName());
        message.putString("actionId", actionId);
        mAssistantConnection.post(mCallbackSubscription.getSubscriberKey(),
                "VoiceSdkUnregisterVoiceCommand", message);
    }

    private void registerVoiceCommandInternal(String actionId, @Nullable ArrayList<String> debugPhrase,
                                              byte[] commandInput, VoiceCommandCallback callback) {
        Log.d(TAG, "Register Voice Command Internal: " + mAppId);

        // Checked on the calling thread before anything is queued; a pending activate already
        // counts, because activate sets the flag before connecting.
        if(!mIsActive.get()) {
            Log.e(TAG, "Call activate before registering voice commands");
            return;
        }

        executeOrConnect(() -> {
            if (!mIsSubscribed.get()) {
                Log.e(TAG, "Not subscribed to service, ignoring register");
                return;
            }
            // The callback is stored before the post, so a match that arrives right after
            // registration finds it; registering the same id again replaces the earlier callback.
            synchronized (mSubscriptionLock) {
                mSubscriptions.put(actionId, callback);
            }

            Bundle message = new Bundle();
            message.putString("appName", mContext.getPackageName());
            message.putString("appId", mAppId);
            message.putString("actionId", actionId);
            if (debugPhrase != null)
                message.putStringArrayList("debugPhrase", debugPhrase);
            message.putByteArray("commandInput", commandInput);
            mAssistantConnection.post(mCallbackSubscription.getSubscriberKey(),
                    "VoiceSdkRegisterVoiceCommand",
                    message);
        });
    }

    private void subscribeToAssistantService() {
        boolean isSubscribed = mAssistantConnection.subscribe(mCallbackSubscription);
        Log.d(TAG, "Subscribe to service result: " + isSubscribed);
        mIsSubscribed.set(isSubscribed);
    }

    private void unsubscribeFromAssistantService() {
        boolean isUnSubscribed = mAssistantConnection.unsubscribe(mCallbackSubscription);
        Log.d(TAG, "Unsubscribe from service result: " + isUnSubscribed);
        // The flag is the inverse of the result, so a failed unsubscribe leaves the client treated
        // as still subscribed.
        mIsSubscribed.set(!isUnSubscribed);
    }


    /**
     * This step is required in order to fully free the resources used by the SDK.
     */
    public void shutdown() {
        // Does the full teardown only when connected, binding or active; otherwise it still
        // unbinds if a bind was recorded.
        if (mSafeServiceExecutor.isReady() || mIsConnecting.get() || mIsActive.get()) {
            Log.d(TAG, "Shutting down");
            // deactivate may queue its own task; the unbind task below is queued after it, so the
            // deactivate message is handled first.
            if(mIsActive.get()) deactivate();
            // If the bind attempt failed, there is no connection to release, so shutdown stops
            // here.
            if (!mIsBound.get()) {
                Log.d(TAG, "Service isn't bound, returning");
                return;
            }

            // Routed through executeOrConnect so that a pending bind completes before the unbind
            // runs. Clearing the flags and callbacks lets a later activate start again from a
            // fresh bind.
            executeOrConnect(() -> {
                AssistantSDKConnectionHelper.unbindService(mContext, mAssistantConnection);
                mIsBound.set(false);
                mIsConnecting.set(false);
                // The executor is reset here directly, not left to the disconnect callback, so
                // later calls queue and rebind.
                mSafeServiceExecutor.setReady(false);
                mIsSubscribed.set(false);
                synchronized (mSubscriptionLock) {
                    mSubscriptions.clear();
                }
            });
        } else if (mIsBound.getAndSet(false)) {
            AssistantSDKConnectionHelper.unbindService(mContext, mAssistantConnection);
        }
    }
}
