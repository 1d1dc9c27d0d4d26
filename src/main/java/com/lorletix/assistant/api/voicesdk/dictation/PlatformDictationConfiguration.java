/*
 * Turns dictation options into the Bundle a request carries. Only the service type is written,
 * under DICTATION_SERVICE_TYPE, and it defaults to the Wit dictation type unless the caller
 * replaces the field.
 */
package com.lorletix.assistant.api.voicesdk.dictation;

import static com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationContract.DICTATION_SERVICE_TYPE;
import static com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationContract.DICTATION_SERVICE_TYPE_WIT_DICTATION;

import android.os.Bundle;

/**
 * Options of a dictation request, sent to the service under EXTRA_CONFIGURATION.
 */
public class PlatformDictationConfiguration {
  public String dictationServiceType = DICTATION_SERVICE_TYPE_WIT_DICTATION;

  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString(DICTATION_SERVICE_TYPE, dictationServiceType);
    return bundle;
  }
}
