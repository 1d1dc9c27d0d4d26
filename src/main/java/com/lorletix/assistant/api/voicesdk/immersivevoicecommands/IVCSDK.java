/*
 * Client-side bridge that binds to a system voice-command service through VoiceSDKConnection,
 * sends it activate, deactivate and text requests, and turns the messages that come back into
 * IVCEventsListener callbacks. Callers build it with a context and a client SDK version, set a
 * listener and a runtime configuration, and then connect before sending anything. Every outgoing
 * message carries the configuration as a nested bundle. The client version decides whether
 * incoming events are reported with their request ID and whether partial responses are passed on.
 * Incoming state and listening messages update fields that the is* getters read.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.concurrent.atomic.AtomicBoolean;

public class IVCSDK {

    private static final String TAG = "VoiceSDK:IVCSDK";
    /**
     * Starts true and becomes false only when binding throws SecurityException in
     * connect(Context).
     */
    private boolean mIsSupported = true;

    /**
     * Immersive Voice Commands (aka IVC) vars
     */
    private static final int WAITING_TIMEOUT_MS = 8000;
    private static final String SERVICE_IVC =
            "com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService";
    private Context mContext;
    /**
     * Only one listener is held; setListener replaces it, and onHandleMessage reads it on every
     * message.
     */
    private IVCEventsListener mListener;
    /**
     * Last value from a MSG_STATE_CHANGED message, 0 until one arrives; isActive treats any
     * positive value as active, and isRequestActive needs at least 3.
     */
    private int mCurrentState;
    /**
     * Set true when the service reports MSG_START_LISTENING and false when it reports
     * MSG_STOPPED_LISTENING; read by isMicActive.
     */
    private boolean mIsMicActive;
    private WitRuntimeConfiguration mConfig;
    /**
     * Expected as "<major>.<rest>"; clientVersionIsGreater parses it, and the metadata provider
     * reports it to the service.
     */
    private String mClientSDKVersion = "";
    /**
     * False until setRuntimeConfig decides otherwise, so partial responses are dropped before a
     * configuration is set.
     */
    private boolean shouldSendPartialResponses = false;

    /**
     * Answers the connection's metadata queries with the fixed bridge version and the version
     * passed to the constructor.
     */
    private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider = new IVoiceSDKMetadataProvider() {
        @Override
        public String getCoreBridgeSDKVersion() {
            return IVCContract.IVCSDK_BRIDGE_SDK_VERSION;
        }
        @Override
        public String getClientSDKVersion() {
            return mClientSDKVersion;
        }
    };

    /**
     * Records whether bind succeeded, so shutdown only unbinds a live binding and a second
     * shutdown does nothing.
     */
    private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);

    private final VoiceSDKConnection mVoiceSDKConnection;

    /**
     * Only stores the context and version and builds the connection; nothing binds until connect
     * is called.
     */
    public IVCSDK(Context context, String clientSDKVersion) {
        mContext = context;
        mClientSDKVersion = clientSDKVersion;
        // The anonymous subclass routes every message the connection receives into this instance's
        // dispatcher.
        mVoiceSDKConnection = new VoiceSDKConnection(context, SERVICE_IVC, mIVoiceSDKMetadataProvider) {
            @Override
            public void onHandleMessage(Message msg) {
                IVCSDK.this.onHandleMessage(msg);
            }
        };
    }

    private void onHandleMessage(Message msg) {
        // Messages that arrive before setListener are dropped, not queued.
        if (mListener == null) {
            Log.w(
                    TAG,
                    "No listener added to receive responses from system service.");
            return;
        }

        // A missing ID reads as empty, which, like a client major version below 57, selects the
        // callbacks that take no ID.
        String requestId = msg.getData().getString(IVCContract.REQUEST_ID, "");

        // Example: version "58.1" with ID "abc" parses major 58, and 58 >= 57, so this branch
        // passes "abc" to the callbacks; "56.0" or an empty ID falls to the else branch.
        if (!requestId.isEmpty() && clientVersionIsGreater(57)) {
            switch (msg.what) {
                // Raw codes 1 and 2 are not defined in IVCContract; the error text and JSON
                // default to empty strings.
                case 1: // platform error
                    String error = msg.getData().getString("error", "");
                    String errorMessage = msg.getData().getString(IVCContract.EXTRA_ERROR_MESSAGE, "");
                    String json = msg.getData().getString(IVCContract.EXTRA_JSON, "");
                    mListener.onError(error, errorMessage, json, requestId);
                    Log.e(
                            TAG,
                            "Platform returned an error: " + error + " - " + errorMessage + "\n" + json);
                    break;
                case IVCContract.MSG_ABORTED: // 1006
                    mListener.onAborted(requestId);
                    break;
                case IVCContract.MSG_RESPONSE_PARTIAL: // 1007
                    // Partial responses reach the listener only if setRuntimeConfig enabled them;
                    // otherwise the message is swallowed.
                    if (shouldSendPartialResponses) {
                        json = msg.getData().getString(IVCContract.EXTRA_JSON, "{}");
                        mListener.onPartialResponse(json, requestId);
                    }
                    break;
                case IVCContract.MSG_RESPONSE_FINAL: // 1008
                    // A missing payload is replaced with "{}".
                    json = msg.getData().getString(IVCContract.EXTRA_JSON, "{}");
                    mListener.onResponse(json, requestId);
                    break;
                case IVCContract.MSG_REQUEST_COMPLETED: // 1009
                    mListener.onRequestCompleted(requestId);
                    break;
                case IVCContract.MSG_MIC_LEVEL_CHANGED: // 1010
                    // getFloat without a default yields 0.0 when the level key is absent.
                    float level = msg.getData().getFloat(IVCContract.EXTRA_MIC_LEVEL);
                    mListener.onMicLevelChanged(level, requestId);
                    break;
                case IVCContract.MSG_REQUEST_CREATED: // 1011
                    mListener.onRequestCreated(requestId);
                    break;
                case IVCContract.MSG_START_LISTENING: // 1012
                    // Set before the callback, so isMicActive already returns true inside
                    // onStartListening.
                    mIsMicActive = true;
                    mListener.onStartListening(requestId);
                    break;
                case IVCContract.MSG_STOPPED_LISTENING: // 1013
                    // An absent reason reads as STOP_REASON_NO_REASON_PROVIDED (0).
                    int stopReason =
                            msg.getData().getInt(IVCContract.EXTRA_STOP_REASON, IVCContract.STOP_REASON_NO_REASON_PROVIDED);
                    mIsMicActive = false;
                    mListener.onStoppedListening(stopReason, requestId);
                    break;
                case IVCContract.MSG_MIC_DATA_SENT: // 1014
                    mListener.onMicDataSent(requestId);
                    break;
                case IVCContract.MSG_MIN_WAKE_THRESHOLD_HIT: // 1015
                    mListener.onMinimumWakeThresholdHit(requestId);
                    break;
                case IVCContract.MSG_PARTIAL_TRANSCRIPTION: // 1016
                    String text = msg.getData().getString(IVCContract.EXTRA_TEXT, "");
                    mListener.onPartialTranscription(text, requestId);
                    break;
                case IVCContract.MSG_FULL_TRANSCRIPTION: // 1017
                    text = msg.getData().getString(IVCContract.EXTRA_TEXT, "");
                    mListener.onFullTranscription(text, requestId);
                    break;
                case IVCContract.MSG_STATE_CHANGED: // 1018
                    // State changes only update the field that isActive and isRequestActive read;
                    // no listener callback fires.
                    mCurrentState = msg.getData().getInt(IVCContract.EXTRA_STATE, 0);
                    break;
                case IVCContract.MSG_AUDIO_DURATION_TRACKER_FINISHED: // 1019
                    // This event passes no request ID to the listener in either branch; missing
                    // values read as 0 and 0.0.
                    long finishTimestamp =
                            msg.getData().getLong(IVCContract.ADT_FINISHED_TIMESTAMP, 0);
                    double duration = msg.getData().getDouble(IVCContract.ADT_DURATION, 0.0);
                    mListener.onAudioDurationTrackerFinished(finishTimestamp, duration);
                    break;
                // Outgoing request codes are ignored if they arrive as incoming messages.
                case IVCContract.MSG_ACTIVATE: // 1001
                case IVCContract.MSG_DEACTIVATE: // 1002
                case IVCContract.MSG_SEND_MESSAGE: // 1003
                    break;
                case 2: // service access error
                    // Unlike code 1, missing fields get descriptive defaults, and this callback
                    // takes no request ID in either branch.
                    String exceptionType =
                            msg.getData().getString("error", "ServiceAccessDenied");
                    String exceptionMessage =
                            msg.getData().getString(IVCContract.EXTRA_ERROR_MESSAGE, "Unknown Reason");
                    mListener.onServiceNotAvailable(exceptionType, exceptionMessage);
                    break;
            }
        } else {
            // Mirrors the branch above case for case, but calls the listener overloads that take
            // no request ID.
            switch (msg.what) {
                case 1: // platform error
                    String error = msg.getData().getString("error", "");
                    String errorMessage = msg.getData().getString(IVCContract.EXTRA_ERROR_MESSAGE, "");
                    String json = msg.getData().getString(IVCContract.EXTRA_JSON, "");
                    mListener.onError(error, errorMessage, json);
                    Log.e(
                            TAG,
                            "Platform returned an error: " + error + " - " + errorMessage + "\n" + json);
                    break;
                case IVCContract.MSG_ABORTED: // 1006
                    mListener.onAborted();
                    break;
                case IVCContract.MSG_RESPONSE_PARTIAL: // 1007
                    if (shouldSendPartialResponses) {
                        json = msg.getData().getString(IVCContract.EXTRA_JSON, "{}");
                        mListener.onPartialResponse(json);
                    }
                    break;
                case IVCContract.MSG_RESPONSE_FINAL: // 1008
                    json = msg.getData().getString(IVCContract.EXTRA_JSON, "{}");
                    mListener.onResponse(json);
                    break;
                case IVCContract.MSG_REQUEST_COMPLETED: // 1009
                    mListener.onRequestCompleted();
                    break;
                case IVCContract.MSG_MIC_LEVEL_CHANGED: // 1010
                    float level = msg.getData().getFloat(IVCContract.EXTRA_MIC_LEVEL);
                    mListener.onMicLevelChanged(level);
                    break;
                case IVCContract.MSG_REQUEST_CREATED: // 1011
                    mListener.onRequestCreated();
                    break;
                case IVCContract.MSG_START_LISTENING: // 1012
                    mIsMicActive = true;
                    mListener.onStartListening();
                    break;
                case IVCContract.MSG_STOPPED_LISTENING: // 1013
                    int stopReason =
                            msg.getData().getInt(IVCContract.EXTRA_STOP_REASON, IVCContract.STOP_REASON_NO_REASON_PROVIDED);
                    mIsMicActive = false;
                    mListener.onStoppedListening(stopReason);
                    break;
                case IVCContract.MSG_MIC_DATA_SENT: // 1014
                    mListener.onMicDataSent();
                    break;
                case IVCContract.MSG_MIN_WAKE_THRESHOLD_HIT: // 1015
                    mListener.onMinimumWakeThresholdHit();
                    break;
                case IVCContract.MSG_PARTIAL_TRANSCRIPTION: // 1016
                    String text = msg.getData().getString(IVCContract.EXTRA_TEXT, "");
                    mListener.onPartialTranscription(text);
                    break;
                case IVCContract.MSG_FULL_TRANSCRIPTION: // 1017
                    text = msg.getData().getString(IVCContract.EXTRA_TEXT, "");
                    mListener.onFullTranscription(text);
                    break;
                case IVCContract.MSG_STATE_CHANGED: // 1018
                    mCurrentState = msg.getData().getInt(IVCContract.EXTRA_STATE, 0);
                    break;
                case IVCContract.MSG_AUDIO_DURATION_TRACKER_FINISHED: // 1019
                    long finishTimestamp =
                            msg.getData().getLong(IVCContract.ADT_FINISHED_TIMESTAMP, 0);
                    double duration = msg.getData().getDouble(IVCContract.ADT_DURATION, 0.0);
                    mListener.onAudioDurationTrackerFinished(finishTimestamp, duration);
                    break;
                case IVCContract.MSG_ACTIVATE: // 1001
                case IVCContract.MSG_DEACTIVATE: // 1002
                case IVCContract.MSG_SEND_MESSAGE: // 1003
                    break;
                case 2: // service access error
                    String exceptionType =
                            msg.getData().getString("error", "ServiceAccessDenied");
                    String exceptionMessage =
                            msg.getData().getString(IVCContract.EXTRA_ERROR_MESSAGE, "Unknown Reason");
                    mListener.onServiceNotAvailable(exceptionType, exceptionMessage);
                    break;
            }
        }
    }

    public boolean connect() {
        // Reuses the constructor's context and returns false without trying when it was null; true
        // only means a bind was attempted, and isSupported reports whether it failed.
        if (mContext != null) {
            connect(mContext);
            return true;
        }
        return false;
    }

    public void connect(Context context) {
        try {
            mVoiceSDKConnection.bind(context);
            // Set only after bind returns without throwing, so after a SecurityException shutdown
            // has nothing to unbind.
            mIsBoundToService.set(true);
        } catch (SecurityException ex) {
            // The listener must already be set to hear about this failure; isSupported reports it
            // either way.
            mIsSupported = false;
            if (mListener != null) {
                mListener.onServiceNotAvailable(
                        "SecurityException", ex.getMessage());
            }
        }
    }

    public void shutdown() {
        if (mIsBoundToService.get()) {
            mVoiceSDKConnection.unbind();
            mIsBoundToService.set(false);
        }
    }

    public void setListener(IVCEventsListener listener) {
        mListener = listener;
    }

    public boolean isActive() {
        // State is known only from MSG_STATE_CHANGED, so this is false until the service reports a
        // positive value.
        return mCurrentState > 0;
    }

    public boolean isRequestActive() {
        return mCurrentState >= 3;
    }

    public boolean isMicActive() {
        return mIsMicActive;
    }

    public boolean isSupported() {
        return mIsSupported;
    }

    public void setRuntimeConfig(WitRuntimeConfiguration config) {
        Log.d(TAG, "Runtime configuration has been set.");
        mConfig = config;
        // Needs a non-null config with a non-null clientName, or this throws NullPointerException.
        // For the client name checked here, partials need major version 44 or higher, so "45.0"
        // enables them and "43.9" does not; every other client gets them.
        if(mConfig.clientName.equals("wit-unity")) {
            shouldSendPartialResponses = clientVersionIsGreater(44);
        } else {
            shouldSendPartialResponses = true;
        }
    }

    // Compares the major part of the client SDK version ("<major>.<rest>") with the given number.
    private boolean clientVersionIsGreater(int versionNumber) {
        try {
            // The test is "at least", not strictly greater: "57.0" against 57 gives true. A
            // version without a dot makes indexOf return -1, and substring(0, -1) throws, so it
            // reads as false, as does a non-numeric major.
            return Integer.parseInt(mClientSDKVersion.substring(0, mClientSDKVersion.indexOf('.'))) >= versionNumber;
        } catch (IndexOutOfBoundsException ex) {
            Log.w(TAG, "Invalid clientSDKVersion format.", ex);
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Invalid clientSDKVersion format.", nfe);
        }
        return false;
    }

    /**
     * Sends only the configuration, with no extra fields.
     */
    private void send(int what) {
        send(what, null);
    }

    private void send(int what, VoiceSDKConnection.ISending sending) {
        // Every message, deactivate included, gets the config bundle first, so setRuntimeConfig
        // must be called before any send or mConfig.toBundle() throws NullPointerException; the
        // caller's extras are added after it.
        mVoiceSDKConnection.send(what, b -> {
            b.putBundle(IVCContract.EXTRA_CONFIG, mConfig.toBundle());
            if (sending != null) {
                sending.onSend(b);
            }
        });
    }

    /**
     * Immersive Voice Commands (aka IVC) functions.
     */
    public void activate() {
        // Plain activation carries only the config bundle.
        send(IVCContract.MSG_ACTIVATE);
    }

    public void activate(String options) {
        send(IVCContract.MSG_ACTIVATE, b -> b.putString(IVCContract.EXTRA_OPTIONS, options));
    }

    public void activateImmediately() {
        // The immediately flag is the only difference from activate().
        send(IVCContract.MSG_ACTIVATE, b -> b.putBoolean(IVCContract.EXTRA_IMMEDIATELY, true));
    }

    public void activateImmediately(String options) {
        send(IVCContract.MSG_ACTIVATE, b -> {
            b.putString(IVCContract.EXTRA_OPTIONS, options);
            b.putBoolean(IVCContract.EXTRA_IMMEDIATELY, true);
        });
    }

    /**
     * Despite sharing the activate name, this sends MSG_SEND_MESSAGE with the given text under
     * EXTRA_TEXT, not MSG_ACTIVATE.
     */
    public void activate(String jsonResponseWrapped, String options) {
        send(IVCContract.MSG_SEND_MESSAGE, b -> {
            b.putString(IVCContract.EXTRA_TEXT, jsonResponseWrapped);
            b.putString(IVCContract.EXTRA_OPTIONS, options);
        });
    }

    public void deactivate() {
        // Carries neither an abort flag nor a request ID, only the config.
        send(IVCContract.MSG_DEACTIVATE);
    }

    public void deactivateAndAbortRequest() {
        // EXTRA_ABORT set to true is the only extra that sets this apart from deactivate().
        send(IVCContract.MSG_DEACTIVATE, b -> b.putBoolean(IVCContract.EXTRA_ABORT, true));
    }

    public void deactivate(String requestId) {
        // Names one request by ID, under the same key onHandleMessage reads from incoming
        // messages.
        send(IVCContract.MSG_DEACTIVATE, b -> b.putString(IVCContract.REQUEST_ID, requestId));
    }

    public void deactivateAndAbortRequest(String requestId) {
        send(IVCContract.MSG_DEACTIVATE, b -> {
            b.putBoolean(IVCContract.EXTRA_ABORT, true);
            b.putString(IVCContract.REQUEST_ID, requestId);
        });
    }
}
