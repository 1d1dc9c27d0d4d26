/*
 * Owns a PlatformLogger through a view-less fragment so that it is connected while the fragment is
 * attached to the host activity. createAndAttach stores the client SDK version in a static field,
 * then either adds a new fragment holding a fresh logger, or shuts down an existing fragment's
 * logger and connects a replacement before re-attaching. onAttach connects the current logger,
 * building one from the stored version if there is none. onDetach shuts it down and clears it.
 */
package com.lorletix.assistant.api.unity.logging;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;

public class UnityPlatformLoggerServiceFragment extends Fragment {
  private static final String TAG = "Assistant:UVSDKLogger";
  /**
   * Shared across instances; onAttach uses it when it must create the logger itself.
   */
  private static String mClientSDKVersion = "";
  /**
   * Evaluated once at class load, so the default tag is stable for the process and later lookups
   * find the same fragment.
   */
  private static final String FRAGMENT_TAG = "Assistant:UVSDKLogger:" + SystemClock.elapsedRealtime();

  private PlatformLogger mVoiceSDKLogger;

  public static UnityPlatformLoggerServiceFragment createAndAttach(Activity activity, String clientSDKVersion) {
    return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
  }

  public static UnityPlatformLoggerServiceFragment createAndAttach(
      Activity activity, String tag, String clientSDKVersion) {
    UnityPlatformLoggerServiceFragment fragment =
        (UnityPlatformLoggerServiceFragment) activity.getFragmentManager().findFragmentByTag(tag);

    // Updated on every call, even when a fragment is found, so later onAttach calls build with the
    // latest version.
    mClientSDKVersion = clientSDKVersion;

    if (fragment == null) {
      fragment = new UnityPlatformLoggerServiceFragment();
      // Made before the add commits because commit is asynchronous; getService returns it
      // immediately, and onAttach connects it.
      fragment.mVoiceSDKLogger = new PlatformLogger(activity, clientSDKVersion);
      Log.d(TAG, "Creating and adding service fragment.");
      activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
    } else {
      Log.d(TAG, "Re-attaching fragment");
      // The old logger is shut down before a new one replaces it, so at most one stays live per
      // fragment.
      if (fragment.mVoiceSDKLogger != null) {
        fragment.mVoiceSDKLogger.shutdown();
        fragment.mVoiceSDKLogger = null;
      }
      fragment.mVoiceSDKLogger = new PlatformLogger(activity, clientSDKVersion);
      // A fragment that is already attached gets no onAttach callback, so the replacement logger
      // is connected here.
      fragment.mVoiceSDKLogger.connect(activity);
      // Re-attaches only a detached fragment; an attached one is left as it is, with the new
      // logger already connected.
      activity.getFragmentManager().beginTransaction().attach(fragment).commit();
    }
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (mVoiceSDKLogger != null) {
      Log.d(TAG, "VoiceSDK logger Fragment is attached.");
      mVoiceSDKLogger.connect(getActivity());
    } else {
      Log.d(TAG, "onAttach: Instantiating");
      mVoiceSDKLogger = new PlatformLogger(getActivity(), mClientSDKVersion);
      mVoiceSDKLogger.connect(getActivity());
    }
  }

  @Override
  public void onDetach() {
    // The logger is shut down only if present, so a second detach or a never-built logger is
    // skipped.
    super.onDetach();
    if (mVoiceSDKLogger != null) {
      Log.d(TAG, "VoiceSDK logger Fragment is detached.");
      mVoiceSDKLogger.shutdown();
      mVoiceSDKLogger = null;
    }
  }

  public void detach() {
    // Scheduled, not immediate; onDetach releases the logger when the transaction runs.
    getFragmentManager().beginTransaction().detach(this).commit();
  }

  /**
   * Null after onDetach until createAndAttach or onAttach builds another logger.
   */
  public PlatformLogger getService() {
    return mVoiceSDKLogger;
  }
}
