package com.lorletix.assistant.api;

import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationListener;

/**
 * The listener type the dictation service accepts; a service that can't be reached is reported as
 * an error with an empty request id.
 */
public abstract class DictationListener implements PlatformDictationListener {
  @Override
  public void onServiceNotAvailable(String errorType, String message) {
    onError("", errorType, message);
  }
}
