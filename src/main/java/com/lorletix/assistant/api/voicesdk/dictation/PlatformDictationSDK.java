/*
 * Runs one dictation request at a time against the platform dictation service, over a
 * VoiceSDKConnection whose session is a random subscriber id. startDictation opens a request, arms
 * an 8-second timeout, sends register and then sends start. Incoming messages are filtered by
 * subscriber id and by interaction id and turned into listener callbacks. A final state, an error
 * or the timeout runs cleanup, which closes the request and sends unregister. Message handling,
 * start, stop, shutdown and the timer task all synchronize on the instance.
 */
package com.lorletix.assistant.api.voicesdk.dictation;

import static com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationContract.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlatformDictationSDK {
  private static final String TAG = PlatformDictationSDK.class.getSimpleName();
  private static final String SERVICE_PLATFORM_DICTATION = "com.lorletix.assistant.service.voicesdk.dictation.PlatformDictationService";
  /**
   * How long the client waits after start or stop. The wait ends when a partial or final
   * transcription or a LISTENING state arrives; otherwise the client reports ClientTimeout and
   * cleans up.
   */
  private static final int WAITING_TIMEOUT_MS = 8000;

  /**
   * Used as the connection's session id. onHandleMessage drops any reply whose session differs.
   */
  private final String mSubscriberID;

  private String mClientSDKVersion = "";
  private Context mContext;
  private Timer mTimeoutTimer;
  private TimerTask mTimeoutTimerTask;
  private PlatformDictationListener mListener;
  /**
   * Set by the last LISTENING state. Transcription, mic, idle and error events for other ids are
   * ignored. It starts empty, so events without an id match until LISTENING arrives.
   */
  private String mCurrentInteractionId = "";
  /**
   * Only changes are reported. A mic event with the same volume, or with no volume (which defaults
   * to this value), sends nothing.
   */
  private int mLastVolume = 0;

  private final VoiceSDKConnection mServiceConnection;
  /**
   * The request flag spans start to cleanup. The dictation flag is true only from LISTENING to the
   * end state or cleanup.
   */
  private final AtomicBoolean mIsRequestActive = new AtomicBoolean(false);
  private final AtomicBoolean mIsDictationActive = new AtomicBoolean(false);
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);
  /**
   * Cleared only when binding throws SecurityException, and never set back.
   */
  private boolean mIsSupported = true;

  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider = new IVoiceSDKMetadataProvider() {
    @Override public String getClientSDKVersion() {
      return mClientSDKVersion;
    }

    @Override public String getCoreBridgeSDKVersion() {
      return DICTATION_BRIDGE_SDK_VERSION;
    }
  };

  public PlatformDictationSDK(Context context, String clientSDKVersion) {
    mContext = context;
    mClientSDKVersion = clientSDKVersion;

    mSubscriberID = UUID.randomUUID().toString();
    mServiceConnection =
        new VoiceSDKConnection(mContext, SERVICE_PLATFORM_DICTATION, mSubscriberID,
            mIVoiceSDKMetadataProvider) {
          @Override
          public void onHandleMessage(Message message) {
            PlatformDictationSDK.this.onHandleMessage(message);
          }
        };
  }

  private void resetTimeoutTimer() {
    // One timer thread is reused until shutdown; only the pending task is replaced on each reset.
    if (mTimeoutTimer == null) {
      mTimeoutTimer = new Timer();
    }

    if (mTimeoutTimerTask != null) {
      mTimeoutTimerTask.cancel();
    }

    mTimeoutTimerTask = new TimerTask() {
      public void run() {
        // Runs on the timer thread, so it takes the lock that message handling, start, stop and
        // shutdown hold. Fires only while this task is still pending and a request is open, so a
        // timeout after a cancel or cleanup reports nothing.
        synchronized (PlatformDictationSDK.this) {
          if (mTimeoutTimerTask == this && mIsRequestActive.get()) {
            if (mListener != null) {
              mListener.onError("", ERROR_CLIENT_TIMEOUT,
                  "Client timed out while waiting for the platform dictation service to respond");
            }

            cleanup();
          }
        }
      }
    };

    // Timer.schedule throws IllegalStateException on a cancelled timer. shutdown nulls the field,
    // so the next reset creates a new timer.
    mTimeoutTimer.schedule(mTimeoutTimerTask, WAITING_TIMEOUT_MS);
  }

  /**
   * Nulling the field also makes an already running task fail its identity check.
   */
  private void cancelTimeoutTask() {
    if (mTimeoutTimerTask != null) {
      mTimeoutTimerTask.cancel();
      mTimeoutTimerTask = null;
    }
  }

  /**
   * The connection's bind-failure message also arrives here, synchronously, from bind.
   */
  private synchronized void onHandleMessage(Message message) {
    Log.d(TAG, "Message received of type: " + message.what);
    // Local messages pass this check too, because VoiceSDKConnection.obtain stamps the session
    // with this subscriber id.
    String subscriberID = message.getData().getString("session");

    if (subscriberID == null || !subscriberID.equals(mSubscriberID)) {
      Log.e(TAG, "Subscriber ID mismatch. Expected: " + mSubscriberID + " received: "
          + subscriberID);
      return;
    }

    // Without a listener the message is dropped and cleanup does not run. An open request then
    // ends only when the timer fires.
    if (mListener == null) {
      Log.e(TAG, "No listener registered.");
      return;
    }

    Bundle messageData = message.getData();
    String errorType;
    String errorMessage;

    switch (message.what) {
      case 1:
        errorMessage = messageData.getString("error", "");
        mListener.onError("", "Unknown", errorMessage);
        Log.e(TAG, "Error: " + errorMessage);
        cleanup();
        break;

      // Code 2 is also the bind-failure message. Its error "ServiceBindFailed" arrives here as
      // onError("", "ServiceDenied", "ServiceBindFailed").
      case 2:
        errorType = messageData.getString("error", ERROR_SERVICE_DENIED);
        mListener.onError("", ERROR_SERVICE_DENIED, errorType);
        Log.e(TAG, "Service access denied. Error: " + errorType);
        cleanup();
        break;

      case EVENT_TYPE_PARTIAL_TRANSCRIPTION:
        String interactionId = messageData.getString(EXTRA_INTERACTION_ID, "");
        // The first transcription for the current interaction cancels the timeout. No timeout is
        // armed again until stop resets it.
        if (mCurrentInteractionId.equals(interactionId)) {
          mListener.onPartialTranscription(interactionId,
              messageData.getString(EXTRA_RESPONSE, ""));
          cancelTimeoutTask();
        }
        break;

      case EVENT_TYPE_FULL_TRANSCRIPTION:
        interactionId = messageData.getString(EXTRA_INTERACTION_ID, "");
        if (mCurrentInteractionId.equals(interactionId)) {
          mListener.onFinalTranscription(interactionId, messageData.getString(EXTRA_RESPONSE, ""));
          cancelTimeoutTask();
        }
        break;

      case EVENT_TYPE_MIC_LEVEL_CHANGED:
        interactionId = messageData.getString(EXTRA_INTERACTION_ID, "");
        if (mCurrentInteractionId.equals(interactionId)) {
          int currentVolume = messageData.getInt(EXTRA_MIC_VOLUME, mLastVolume);
          if (currentVolume != mLastVolume) {
            mListener.onMicAudioLevel(interactionId, currentVolume);
            mLastVolume = currentVolume;
          }
        }
        break;

      case EVENT_TYPE_DICTATION_STATE_CHANGED:
        interactionId = messageData.getString(EXTRA_INTERACTION_ID, "");
        // States are upper-cased, so "listening" matches LISTENING. Any other state is only
        // logged.
        String state = messageData.getString(EXTRA_STATE, "").toUpperCase(Locale.ENGLISH);
        Log.d(TAG, "DictationStateMessage with state " + state + ", interaction id " + interactionId);
        switch (state) {
          case "IDLE":
          case "INACTIVE":
            if (mCurrentInteractionId.equals(interactionId)) {
              mIsDictationActive.set(false);
              mListener.onStopped(interactionId);
              cleanup();
            }
            break;

          case "LISTENING":
            // LISTENING is not checked against the current id. It adopts the incoming id, and
            // later events are matched against it.
            mCurrentInteractionId = interactionId;
            mIsDictationActive.set(true);
            mListener.onStart(interactionId);
            cancelTimeoutTask();
            break;
        }
        break;

      case EVENT_TYPE_DICTATION_ERROR:
        interactionId = messageData.getString(EXTRA_INTERACTION_ID, "");
        if (mCurrentInteractionId.equals(interactionId)) {
          // A missing type defaults to "UNKNOWN" and a missing message to an empty string.
          errorType = messageData.getString(EXTRA_PLATFORM_ERROR_TYPE, "UNKNOWN");
          errorMessage = messageData.getString(EXTRA_PLATFORM_ERROR_MESSAGE, "");
          mListener.onError(interactionId, errorType, errorMessage);
          cleanup();
        }
        break;

      default:
        Log.e(TAG, "Unknown msg type received: " + message.what);
    }
  }


  private static Message obtainMessage(int what, Bundle extras) {
    Message msg = Message.obtain();
    msg.what = what;
    msg.setData(extras);

    return msg;
  }

  /**
   * Can be called repeatedly. Only the call that flips the request flag from true to false sends
   * unregister, so each request unregisters at most once.
   */
  private void cleanup() {

    cancelTimeoutTask();
    mIsDictationActive.set(false);

    if (mIsRequestActive.getAndSet(false)) {
      // Goes through send, which binds on demand if the connection is not ready. In shutdown this
      // runs before unbind.
      unregisterClient();
    }
  }

  private void registerClient() {
    mServiceConnection.send(obtainMessage(EVENT_TYPE_REGISTER_CLIENT, new Bundle()));
  }

  private void unregisterClient() {
    mServiceConnection.send(obtainMessage(EVENT_TYPE_UNREGISTER_CLIENT, new Bundle()));
  }

  private synchronized void startDictationInternal(PlatformDictationConfiguration configuration) {
    // A second start while a request is open reports DuplicateRequest and sends nothing. The open
    // request is left as it is.
    if (mIsRequestActive.get()) {
      if (mListener != null) {
        mListener.onError("", ERROR_DUPLICATE_REQUEST, "A dictation session is already active");
      }

      Log.e(TAG, "A dictation session is already active");
      return;
    }

    // The flag is set first, then the timer is armed, then register and start are sent, so the
    // timer task and any reply see an open request.
    mIsRequestActive.set(true);

    resetTimeoutTimer();
    registerClient();

    Bundle dictationConfig = new Bundle();
    // With a null configuration, start is sent with an empty Bundle.
    if (configuration != null) {
      dictationConfig.putBundle(EXTRA_CONFIGURATION, configuration.toBundle());
    }

    mServiceConnection.send(obtainMessage(EVENT_TYPE_START_DICTATION, dictationConfig));
  }


  /**
   * Returns false only when the context is null.
   */
  public boolean connect() {
    if (mContext != null) {
      connect(mContext);
      return true;
    }

    return false;
  }

  public void connect(Context context) {
    try {
      mContext = context;

      mServiceConnection.bind(mContext);
      // Marked bound even when bindService returned false, because bind reports that case as a
      // message instead of throwing.
      mIsBoundToService.set(true);
    } catch (SecurityException e) {
      Log.e(TAG, e.getMessage(), e);
      mIsSupported = false;

      if (mListener != null) {
        mListener.onServiceNotAvailable(ERROR_SERVICE_DENIED, "Cannot connect to the service");
      }
    }
  }

  /**
   * Ends any open request, unbinds only if connect succeeded, and stops the timer thread. A later
   * connect and start can reuse the object because the timer is recreated on demand.
   */
  public synchronized void shutdown() {
    cleanup();

    if (mIsBoundToService.get()) {
      mServiceConnection.unbind();
      mIsBoundToService.set(false);
    }

    if (mTimeoutTimer != null) {
      mTimeoutTimer.cancel();
      mTimeoutTimer = null;
    }
  }

  public boolean isSupported() {
    return mIsSupported;
  }

  public boolean isActive() {
    return mIsDictationActive.get();
  }

  public boolean isRequestActive() {
    return mIsRequestActive.get();
  }

  public void setListener(PlatformDictationListener listener) {
    mListener = listener;
  }

  public void startDictation() {
    startDictation(null);
  }

  public void startDictation(PlatformDictationConfiguration configuration) {
    startDictationInternal(configuration);
  }

  /**
   * Stop re-arms the timeout. A final IDLE or INACTIVE state for the current interaction ends the
   * request through cleanup; if neither that nor a transcription arrives within 8 seconds, the
   * client reports a timeout.
   */
  public synchronized void stopDictation() {
    if (!mIsRequestActive.get()) {
      Log.e(TAG, "No active dictation session");
      return;
    }

    mServiceConnection.send(obtainMessage(EVENT_TYPE_STOP_DICTATION, new Bundle()));
    resetTimeoutTimer();
  }
}
