/*
 * Adapts a UnityDictationListener to the DictationListener type. Each of the six callbacks
 * overridden here passes its arguments unchanged to the wrapped listener and adds no state or
 * filtering of its own.
 */
package com.lorletix.assistant.api.unity;

import com.lorletix.assistant.api.DictationListener;

public class UnityDictationListenerBinding extends DictationListener {
  /**
   * Set once by the constructor. Every callback dereferences it, so a null listener passed in
   * makes the first callback throw NullPointerException.
   */
  private final UnityDictationListener mDictationListener;

  public UnityDictationListenerBinding(UnityDictationListener origin) {
    mDictationListener = origin;
  }

  public void onError(String requestId, String errorSubtype, String message) {
    mDictationListener.onError(requestId, errorSubtype, message);
  }

  public void onFinalTranscription(String requestId, String transcription) {
    mDictationListener.onFinalTranscription(requestId, transcription);
  }

  public void onMicAudioLevel(String requestId, int micAudioLevel) {
    mDictationListener.onMicAudioLevel(requestId, micAudioLevel);
  }

  public void onPartialTranscription(String requestId, String transcription) {
    mDictationListener.onPartialTranscription(requestId, transcription);
  }

  public void onStart(String requestId) {
    mDictationListener.onStart(requestId);
  }

  public void onStopped(String requestId) {
    mDictationListener.onStopped(requestId);
  }
}
