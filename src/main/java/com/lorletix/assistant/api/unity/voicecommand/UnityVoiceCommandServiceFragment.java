/*
 * Keeps a headless fragment in the activity that holds one voice command SDK instance, so the SDK
 * can be found again by tag and is shut down when the fragment detaches. createAndAttach returns
 * the fragment already under the tag, or creates a new one, gives it an SDK and commits it.
 * activate forwards the app id to that SDK. detach leads to onDetach, which shuts the SDK down and
 * clears the field.
 */
package com.lorletix.assistant.api.unity.voicecommand;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.assistant.sdk.app.client.core.DeviceType;
import com.facebook.assistant.sdk.app.client.voicecommands.VoiceCommandSDK;

public class UnityVoiceCommandServiceFragment extends Fragment {
  private static final String TAG = "Assistant:UVCSF";
  /**
   * Computed once when the class initializes, from the boot-relative clock. Within one process the
   * two-argument createAndAttach therefore always looks up the same tag.
   */
  private static final String FRAGMENT_TAG = TAG + ":" + SystemClock.elapsedRealtime();

  private VoiceCommandSDK mVoiceCommandService;

  public static UnityVoiceCommandServiceFragment createAndAttach(
      Activity activity, String clientId) {
    return createAndAttach(activity, FRAGMENT_TAG, clientId);
  }

  public static UnityVoiceCommandServiceFragment createAndAttach(
      Activity activity, String fragmentTag, String clientId) {
    UnityVoiceCommandServiceFragment voiceCommandfragment =
        (UnityVoiceCommandServiceFragment) activity.getFragmentManager().findFragmentByTag(fragmentTag);

    // The SDK is created only for a new fragment. An existing fragment is returned as it is, and
    // its service may be null after onDetach.
    if (voiceCommandfragment == null) {
      voiceCommandfragment = new UnityVoiceCommandServiceFragment();

      voiceCommandfragment.mVoiceCommandService = new VoiceCommandSDK(activity);
      Log.d(TAG, "Creating and adding fragment.");
      activity.getFragmentManager().beginTransaction().add(voiceCommandfragment, fragmentTag).commit();
    }
    return voiceCommandfragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.d(TAG, "Assistant VoiceCommand Fragment is attached.");
  }

  /**
   * Creates an SDK through the no-argument constructor only when none is held, for example after
   * onDetach cleared it.
   */
  public void initializeApp() {
    if (mVoiceCommandService == null) {
      mVoiceCommandService = new VoiceCommandSDK();
    }
  }

  @Override
  public void onDetach() {
    Log.d(TAG, "Assistant VoiceCommand Fragment is detached.");
    // After this, getService returns null until initializeApp runs again.
    if (mVoiceCommandService != null) {
      mVoiceCommandService.shutdown();
      mVoiceCommandService = null;
    }
    super.onDetach();
  }

  public void detach() {
    getFragmentManager().beginTransaction().detach(UnityVoiceCommandServiceFragment.this).commit();
  }

  public VoiceCommandSDK getService() {
    return mVoiceCommandService;
  }

  /**
   * Needs a service to be present. After onDetach without initializeApp, the field is null and
   * this call throws NullPointerException.
   */
  public void activate(String appId, boolean isDevelopment) {
    mVoiceCommandService.activate(appId, isDevelopment, DeviceType.OCULUS);
  }
}
