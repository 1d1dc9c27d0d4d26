package com.lorletix.assistant.api.unity.voicecommand;

/**
 * Receives a voice command callback with its slot values already flattened into a JSON string.
 */
public interface UnityVoiceCommandListener {
  void onCallback(
      String callback,
      byte[] actionData,
      String slotsJson,
      String sessionId,
      String clientId,
      String locale);
}
