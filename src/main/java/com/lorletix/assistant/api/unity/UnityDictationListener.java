/*
 * Callback contract for one dictation request's events, each tagged with its request id: start,
 * microphone level, partial and final text, error, and stop.
 */
package com.lorletix.assistant.api.unity;

public interface UnityDictationListener {
  void onError(String requestId, String errorSubtype, String message);

  void onFinalTranscription(String requestId, String transcription);

  void onMicAudioLevel(String requestId, int micAudioLevel);

  void onPartialTranscription(String requestId, String transcription);

  void onStart(String requestId);

  void onStopped(String requestId);
}
