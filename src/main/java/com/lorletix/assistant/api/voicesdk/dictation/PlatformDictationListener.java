package com.lorletix.assistant.api.voicesdk.dictation;

/**
 * Receives the events of a PlatformDictationSDK request, each keyed by its interaction id.
 */
public interface PlatformDictationListener {
  void onStart(String interactionId);

  void onMicAudioLevel(String interactionId, int micAudioLevel);

  void onPartialTranscription(String interactionId, String transcription);

  void onFinalTranscription(String interactionId, String transcription);

  void onError(String interactionId, String errorType, String message);

  void onStopped(String interactionId);

  void onServiceNotAvailable(String errorType, String message);
}
