/*
 * Keeps an OculusAssistantDictationSDK for as long as a view-less fragment stays attached to an
 * activity. createAndAttach looks the fragment up by tag and adds a new one only when none is
 * found. The framework's onAttach then builds the service, and onDetach shuts it down and clears
 * it, so getService returns null outside that window.
 */
package com.lorletix.assistant.api.unity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.OculusAssistantDictationSDK;

public class UnityDictationServiceFragment extends Fragment {
  private static final String TAG = "Assistant:UDSF";
  /**
   * Computed once when the class loads, so every call in one process shares the same default tag
   * and finds the fragment added earlier.
   */
  private static final String FRAGMENT_TAG =
      "AssistantManagerFragment-" + SystemClock.elapsedRealtime();

  private OculusAssistantDictationSDK mDictationService;

  public static UnityDictationServiceFragment createAndAttach(Activity activity) {
    return createAndAttach(activity, FRAGMENT_TAG);
  }

  public static UnityDictationServiceFragment createAndAttach(Activity activity, String tag) {
    UnityDictationServiceFragment fragment =
        (UnityDictationServiceFragment) activity.getFragmentManager().findFragmentByTag(tag);

    if (fragment == null) {
      fragment = new UnityDictationServiceFragment();

      Log.d(TAG, "Creating and adding fragment.");
      // commit only schedules the add, so the returned fragment may not be attached yet and its
      // service may still be null.
      activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
    }

    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    Log.d(TAG, "Assistant Dictation Fragment is attached.");

    mDictationService = new OculusAssistantDictationSDK(this.getContext());
  }

  @Override
  public void onDetach() {
    Log.d(TAG, "Assistant Dictation Fragment is deattached.");
    mDictationService.shutdown();
    mDictationService = null;
    super.onDetach();
  }

  public void detach() {
    getFragmentManager().beginTransaction().detach(this).commit();
  }

  @Deprecated
  public OculusAssistantDictationSDK getService() {
    return mDictationService;
  }
}
