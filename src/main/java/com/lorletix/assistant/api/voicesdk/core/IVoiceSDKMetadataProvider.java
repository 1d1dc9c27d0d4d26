package com.lorletix.assistant.api.voicesdk.core;

/**
 * Supplies the version strings that VoiceSDKConnection writes into every message it sends.
 */
public interface IVoiceSDKMetadataProvider {
  String getClientSDKVersion();

  String getCoreBridgeSDKVersion();
}
