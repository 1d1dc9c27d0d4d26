/*
 * Sends interaction timing and annotation events to a separate logging service over a bound
 * connection. The constructor builds a VoiceSDKConnection that targets the service class name and
 * supplies version metadata. connect binds it and shutdown unbinds it, with an atomic flag
 * recording whether a bind succeeded. Each log method packs its strings into a Bundle, tags a
 * pooled Message with its own what code and passes it to the connection's send.
 */
package com.lorletix.assistant.api.voicesdk.logging;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlatformLogger {

  private static final String TAG = PlatformLogger.class.getSimpleName();
  private static final String SERVICE_PLATFORM_LOGGER = "com.lorletix.assistant.service.voicesdk.logging.PlatformLoggerService";
  /**
   * Set only after bind returns without a SecurityException, so shutdown unbinds only a connection
   * that bound.
   */
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);

  private Context mContext;
  private String mClientSDKVersion = "";

  private VoiceSDKConnection mServiceConnection;

  public PlatformLogger(final Context context, String clientSDKVersion) {
    mContext = context;
    mClientSDKVersion = clientSDKVersion;
    // The metadata provider field is initialized before this constructor body runs, even though it
    // is declared later, so the connection receives a non-null provider.
    mServiceConnection =
        new VoiceSDKConnection(mContext, SERVICE_PLATFORM_LOGGER, mIVoiceSDKMetadataProvider) {
          @Override
          public void onHandleMessage(Message message) {}
        };
  }

  /**
   * Reuses the context given to the constructor, and returns false without binding when that
   * context is null.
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
      this.mContext = context;
      mServiceConnection.bind(mContext);
      mIsBoundToService.set(true);
    } catch (SecurityException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  public void shutdown() {
    // Checking the flag makes repeated shutdown calls, or shutdown before connect, do nothing.
    if (mIsBoundToService.get()) {
      mServiceConnection.unbind();
      mIsBoundToService.set(false);
    }
  }

  public void logInteractionStart(String requestId, String requestStartTime) {
    Bundle bundle = new Bundle();
    bundle.putString("request_id", requestId);
    bundle.putString("request_start_time", requestStartTime);

    // Message.obtain reuses a Message from the platform's pool instead of allocating a new one.
    Message message = Message.obtain();
    message.what = 2001;
    message.setData(bundle);
    mServiceConnection.send(message);
  }

  public void logInteractionEndSuccess(String requestEndTime) {
    Bundle bundle = new Bundle();
    bundle.putString("request_end_time", requestEndTime);

    Message message = Message.obtain();
    message.what = 2002;
    message.setData(bundle);
    mServiceConnection.send(message);
  }

  public void logInteractionEndFailure(String requestEndTime, String errorMessage) {
    Bundle bundle = new Bundle();
    bundle.putString("request_end_time", requestEndTime);
    bundle.putString("error_message", errorMessage);

    Message message = Message.obtain();
    message.what = 2003;
    message.setData(bundle);
    mServiceConnection.send(message);
  }

  public void logInteractionPoint(String logPoint, String interactionPointTime) {
    Bundle bundle = new Bundle();
    bundle.putString("log_point", logPoint);
    bundle.putString("interaction_point_time", interactionPointTime);

    Message message = Message.obtain();
    message.what = 2004;
    message.setData(bundle);
    mServiceConnection.send(message);
  }

  public void logAnnotation(String annotationKey, String annotationValue) {
    Bundle bundle = new Bundle();
    // Key and value travel as one string joined by "::", so key "mode" and value "voice" arrive as
    // "mode::voice".
    bundle.putString("log_annotation", annotationKey + "::" + annotationValue);

    Message message = Message.obtain();
    message.what = 2005;
    message.setData(bundle);
    mServiceConnection.send(message);
  }

  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
      new IVoiceSDKMetadataProvider() {
        @Override
        public String getCoreBridgeSDKVersion() {
          return "platformLogger_v0.0.1";
        }

        @Override
        public String getClientSDKVersion() {
          // Read on each call, so it reports the version passed to the constructor.
          return mClientSDKVersion;
        }
      };
}
