/*
 * Receives a matched voice command, with its slot values given as a JSON string instead of a
 * Bundle.
 */
package com.lorletix.assistant.api.unity.voicecommand;

public interface UnityVoiceCommandListener {
  void onCallback(
      String actionId,
      byte[] commandOutput,
      String slotsJson,
      String matchedPhrase,
      String interactionId,
      String prototypePatternMatched);
}
