/*
 * Manages a Messenger link to an entry service in a fixed package. Outgoing messages carry a
 * session id and, when a metadata provider is set, two version strings. Replies arrive on a
 * Handler bound to the constructing thread's looper and are passed to the subclass's
 * onHandleMessage. send runs its work at once when the executor is ready; otherwise it calls bind
 * and hands the work to the executor's safeExecute, and onServiceConnected later marks the
 * executor ready. The connecting flag and the messenger together stop bind from binding twice, and
 * unbind or a disconnect clears both.
 */
package com.lorletix.assistant.api.voicesdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.assistant.sdk.app.client.core.SafeServiceExecutor;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

public abstract class VoiceSDKConnection implements ServiceConnection {
  public static final String PACKAGE_NAME = "com.lorletix.assistant";

  private static final String TAG = "VoiceSDKConnection";

  public interface ISending {
    void onSend(Bundle message);
  }

  private final String mService;
  private final SafeServiceExecutor mSafeServiceExecutor = new SafeServiceExecutor();
  /**
   * True between a successful bindService call and the next connect, disconnect or unbind. While
   * it is true, bind does not ask again.
   */
  private final AtomicBoolean mIsConnecting = new AtomicBoolean();
  private Context mContext;
  private String mSession;
  private IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider;
  /**
   * Non-null only while connected. isConnectedToService and bind use it as the connected flag.
   */
  private Messenger mServiceMessenger = null;

  /**
   * Tied to Looper.myLooper() of the constructing thread, so construction needs a thread with a
   * looper, and replies are handled on that thread.
   */
  private Handler mResponseHandler =
      new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message message) {
          super.handleMessage(message);

          onHandleMessage(message);
        }
      };

  /**
   * Creates a random session id. The other constructor lets the caller supply one.
   */
  public VoiceSDKConnection(
      Context context,
      String service,
      IVoiceSDKMetadataProvider iVoiceSDKMetadataProvider) {
    mService = service;
    mContext = context;
    mSession = UUID.randomUUID().toString();
    mIVoiceSDKMetadataProvider = iVoiceSDKMetadataProvider;
  }

  public VoiceSDKConnection(
      Context context,
      String service,
      String session,
      IVoiceSDKMetadataProvider iVoiceSDKMetadataProvider) {
    mContext = context;
    mService = service;
    mSession = session;
    mIVoiceSDKMetadataProvider = iVoiceSDKMetadataProvider;
  }

  public boolean isConnectedToService() {
    return mServiceMessenger != null;
  }

  @Override
  public final void onServiceConnected(final ComponentName className, final IBinder binder) {
    Log.d(TAG, "Connection to Voice SDK Platform Service established.");

    // The messenger is set before the executor is marked ready, so work that runs once the
    // executor reports ready finds a non-null messenger.
    mServiceMessenger = new Messenger(binder);

    mIsConnecting.set(false);
    mSafeServiceExecutor.setReady(true);

    onServiceConnected();
  }

  @Override
  public final void onServiceDisconnected(final ComponentName name) {
    Log.d(TAG, "Voice SDK Platform Service disconnected.");

    mSafeServiceExecutor.setReady(false);
    mIsConnecting.set(false);

    mServiceMessenger = null;

    onServiceDisconnected();
  }

  protected void onServiceConnected() {}

  protected void onServiceDisconnected() {}

  public void send(int msgWhat) {
    send(msgWhat, null);
  }

  public void send(int msgWhat, @Nullable ISending sending) {
    send(obtain(msgWhat), sending);
  }

  public void send(Message msg) {
    send(msg, null);
  }

  /**
   * The bundle is built inside the Runnable, at the moment of sending. The session is written
   * before sending.onSend, so the callback can overwrite it; the version strings are written after
   * it, so they override any values the callback set. A message without replyTo gets one that
   * points at the response handler.
   */
  public void send(final Message msg, final ISending sending) {

    executeOrConnect(
        () -> {

          if (msg.replyTo == null) {
            msg.replyTo = new Messenger(mResponseHandler);
          }

          try {
            Bundle data = msg.getData() == null ? new Bundle() : msg.getData();
            data.putString("session", mSession);

            if (sending != null) {
              sending.onSend(data);
            }

            if(mIVoiceSDKMetadataProvider != null) {
              data.putString("clientSDKVersion", mIVoiceSDKMetadataProvider.getClientSDKVersion());
              data.putString("coreBridgeSDKVersion", mIVoiceSDKMetadataProvider.getCoreBridgeSDKVersion());
            }

            msg.setData(data);

            // A RemoteException is only logged, and the message is not resent.
            mServiceMessenger.send(msg);
          } catch (RemoteException e) {
            Log.e(TAG, e.getMessage(), e);
          }
        });
  }

  /**
   * Addresses the service class by explicit component in the fixed package, with a fixed action.
   */
  public static Intent getServiceIntent(String service) {
    Intent serviceIntent = new Intent();
    serviceIntent.setComponent(new ComponentName(PACKAGE_NAME, service));
    serviceIntent.setAction("com.lorletix.assistant.ENTRY_SERVICE");
    return serviceIntent;
  }

  /**
   * When the executor is not ready, this always calls bind. bind returns early while connecting or
   * connected, so repeated sends start at most one bind.
   */
  private void executeOrConnect(Runnable r) {
    if (mSafeServiceExecutor.isReady()) {
      r.run();
    } else {
      bind(mContext);
      mSafeServiceExecutor.safeExecute(r);
    }
  }

  public void bind(Context context) {
    mContext = context;
    // The context is replaced even when this returns early.
    if (mIsConnecting.get() || mServiceMessenger != null) {
      return;
    }

    Intent bindIntent = getServiceIntent(mService);
    bindIntent.putExtra("session", mSession);

    // When bindService returns false, the subclass gets a message with what 2 and error
    // "ServiceBindFailed". It is delivered synchronously on the calling thread, not through the
    // handler, and the connecting flag stays false, so the next send tries again.
    if (mContext.bindService(bindIntent, this, Context.BIND_AUTO_CREATE)) {
      Log.d(TAG, "Service bind succeeded.");
      mIsConnecting.set(true);
    } else {
      Log.e(TAG, "Service bind failed.");

      Message errorMessage = obtain(2);
      errorMessage.getData().putString("error", "ServiceBindFailed");
      errorMessage.getData().putString("errorMessage", "Could not bind to service.");
      onHandleMessage(errorMessage);
    }
  }

  /**
   * Receives service replies on the handler's looper, as well as the local bind-failure message.
   */
  public abstract void onHandleMessage(Message message);

  /**
   * Unbinding when not bound throws IllegalArgumentException, which is logged and swallowed here.
   * The connection state is cleared either way, so a later bind binds again.
   */
  public void unbind() {
    try {
      mContext.unbindService(this);
    } catch (IllegalArgumentException ex) {
      Log.e(TAG, "Exception during unbind", ex);
    }
    mSafeServiceExecutor.setReady(false);
    mIsConnecting.set(false);
    mServiceMessenger = null;
  }

  /**
   * Each message gets a new reply Messenger and the session id. send stamps the session again
   * before sending.
   */
  public Message obtain(final int msgWhat) {
    Bundle data = new Bundle();
    data.putString("session", mSession);

    Message msg = Message.obtain();
    msg.replyTo = new Messenger(mResponseHandler);
    msg.what = msgWhat;
    msg.setData(data);

    return msg;
  }
}
