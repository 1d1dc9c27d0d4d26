package com.lorletix.assistant.api;

import android.content.Context;

import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;

/**
 * The dictation service under the name the older Unity dictation fragment uses; it reports no
 * client SDK version and connects on creation, since that fragment never calls connect.
 */
public class OculusAssistantDictationSDK extends PlatformDictationSDK {
  public OculusAssistantDictationSDK(Context context) {
    super(context, "");
    connect();
  }
}
