/*
 * Owns an IVCSDK voice-command service through a view-less fragment tied to the host activity.
 * createAndAttach stores the client SDK version statically, then either adds a new fragment
 * carrying a fresh service, or shuts down the service of an existing fragment and connects a
 * replacement. onAttach connects the current service, creating one from the stored version if
 * needed. onDetach shuts the service down and clears it.
 */
package com.lorletix.assistant.api.unity.immersivevoicecommands;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;

public class UnityIVCServiceFragment extends Fragment {
  private static final String TAG = "Assistant:UVSDKSF";
  /**
   * Fixed when the class loads, so repeated calls in one process reuse the same tag and find the
   * existing fragment.
   */
  private static final String FRAGMENT_TAG =
      "Assistant:UVSDKSF:" + SystemClock.elapsedRealtime();
  private static String mClientSDKVersion = "";

  private IVCSDK mVoiceCommandService;


  public static UnityIVCServiceFragment createAndAttach(Activity activity, String clientSDKVersion) {
    return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
  }


  public static UnityIVCServiceFragment createAndAttach(Activity activity, String tag, String clientSDKVersion) {
    UnityIVCServiceFragment fragment =
        (UnityIVCServiceFragment) activity.getFragmentManager().findFragmentByTag(tag);
    // Static and shared, so onAttach can rebuild the service later with this version.
    mClientSDKVersion = clientSDKVersion;
    if (fragment == null) {
      Log.d(TAG, "Creating and adding service fragment.");
      fragment = new UnityIVCServiceFragment();
      // Created before commit, which runs later, so getService is usable immediately; connection
      // waits for onAttach.
      fragment.mVoiceCommandService = new IVCSDK(activity, clientSDKVersion);
      activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
    } else {
      Log.d(TAG, "Re-attaching fragment");

      // The previous service is shut down before being replaced so it does not stay connected.
      if (fragment.mVoiceCommandService != null) {
        fragment.mVoiceCommandService.shutdown();
        fragment.mVoiceCommandService = null;
      }

      fragment.mVoiceCommandService = new IVCSDK(activity, clientSDKVersion);
      // attach() does not call onAttach again, so the new service is connected here.
      fragment.mVoiceCommandService.connect(activity);
      // Has an effect only if the fragment was detached; the replacement service is already
      // connected either way.
      activity.getFragmentManager().beginTransaction().attach(fragment).commit();
    }

    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (mVoiceCommandService != null) {
      Log.d(TAG, "Assistant VoiceCommand Fragment is attached.");
      mVoiceCommandService.connect(getActivity());
    } else {
      Log.d(TAG, "onAttach: Instantiating");
      mVoiceCommandService = new IVCSDK(getActivity(), mClientSDKVersion);
      mVoiceCommandService.connect(getActivity());
    }
  }

  @Override
  public void onDetach() {
    // Unlike the dictation fragment, the superclass runs before the service is shut down.
    super.onDetach();
    if (mVoiceCommandService != null) {
      Log.d(TAG, "Assistant VoiceCommand Fragment is deattached.");
      mVoiceCommandService.shutdown();
      mVoiceCommandService = null;
    }

  }

  /**
   * Schedules a detach; when the transaction runs, onDetach shuts the service down.
   */
  public void detach() {
    getFragmentManager().beginTransaction().detach(this).commit();
  }

  /**
   * Null after onDetach until a new service is created.
   */
  public IVCSDK getService() { return mVoiceCommandService; }
}
