/*
 * Owns a PlatformDictationSDK through a view-less fragment and keeps it connected to the host
 * activity. createAndAttach stores the client SDK version in a static field, then either adds a
 * new fragment or, when one already exists under the tag, replaces that fragment's service.
 * onAttach connects whatever service is present and builds one from the stored version if there is
 * none. onDetach shuts the service down and clears it.
 */
package com.lorletix.assistant.api.unity.dictation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;

public class UnityDictationServiceFragment extends Fragment {
  private static final String TAG = "Assistant:UDSF";
  /**
   * Static, so all instances share it. onAttach reads it when the fragment has no service, for
   * example after onDetach cleared it.
   */
  private static String mClientSDKVersion = "";
  private static final String FRAGMENT_TAG =  "Assistant:UDSF:" + SystemClock.elapsedRealtime();

  private PlatformDictationSDK mDictationService;

  public static UnityDictationServiceFragment createAndAttach(Activity activity, String clientSDKVersion) {
    return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
  }

  public static UnityDictationServiceFragment createAndAttach(Activity activity, String tag, String clientSDKVersion) {
    UnityDictationServiceFragment fragment = (UnityDictationServiceFragment) activity
        .getFragmentManager().findFragmentByTag(tag);
    // Set before either branch runs, so any later onAttach builds with the newest version.
    UnityDictationServiceFragment.mClientSDKVersion = clientSDKVersion;
    if (fragment == null) {
      Log.d(TAG, "Creating and adding service fragment.");
      fragment = new UnityDictationServiceFragment();
      // Built before the add is committed because commit runs later; callers can use getService at
      // once, and onAttach connects it when the transaction runs.
      fragment.mDictationService = new PlatformDictationSDK(activity, clientSDKVersion);
      activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
    } else {
      Log.d(TAG, "Re-attaching service fragment");

      // The old service is shut down first, so only one service per fragment stays live.
      if (fragment.mDictationService != null) {
        fragment.mDictationService.shutdown();
        fragment.mDictationService = null;
      }
      fragment.mDictationService = new PlatformDictationSDK(activity, clientSDKVersion);
      // attach() does not call onAttach again, so the new service is connected here.
      fragment.mDictationService.connect(activity);
      // attach only re-attaches a detached fragment; for one that is already attached this
      // transaction changes nothing.
      activity.getFragmentManager().beginTransaction().attach(fragment).commit();
    }

    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (mDictationService != null) {
      Log.d(TAG, "Assistant Dictation Fragment is attached.");
      mDictationService.connect(getActivity());
    } else {
      Log.d(TAG, "onAttach: Instantiating");
      mDictationService = new PlatformDictationSDK(getActivity(), mClientSDKVersion);
      mDictationService.connect(getActivity());
    }
  }

  @Override
  public void onDetach() {
    Log.d(TAG, "Assistant Dictation Fragment is deattached.");
    if (mDictationService != null) {
      mDictationService.shutdown();
      mDictationService = null;
    }
    super.onDetach();
  }

  public void detach() {
    FragmentManager fragmentManager = getFragmentManager();
    // getFragmentManager returns null when the fragment is not added, so the call then does
    // nothing.
    if (fragmentManager != null) {
      fragmentManager.beginTransaction().detach(this).commit();
    }
  }

  /**
   * Null after onDetach until createAndAttach or onAttach makes a new service.
   */
  public PlatformDictationSDK getService() {
    return mDictationService;
  }
}
