/*
 * Adapts the SDK voice command callback to the listener interface: it turns the slot Bundle into a
 * JSON object string and passes every other argument through unchanged.
 */
package com.lorletix.assistant.api.unity.voicecommand;

import android.os.Bundle;
import android.util.Log;

import com.facebook.assistant.sdk.app.client.voicecommands.VoiceCommandCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityVoiceCommandListenerBinding extends VoiceCommandCallback {
  private static final String TAG = "Assistant:UVCBinding";
  private final UnityVoiceCommandListener mVoiceCommandListener;

  public UnityVoiceCommandListenerBinding(UnityVoiceCommandListener voiceCommandListener) {
    mVoiceCommandListener = voiceCommandListener;
  }

  @Override
  public void onCallback(
      String actionId,
      byte[] commandOutput,
      Bundle slots,
      String matchedPhrase,
      String interactionId,
      String prototypePatternMatched) {

    String slotsAsJson = null;
    try {
      JSONObject json = new JSONObject();
      // Every key is read with getString. An empty Bundle therefore yields "{}".
      for (String key : slots.keySet()) {
        json.put(key, slots.getString(key));
      }

      slotsAsJson = json.toString();
    } catch (JSONException e) {
      // On a JSON failure the listener is still called, with null in place of the slots JSON.
      Log.e(TAG, "Could not encode slot values into json.", e);
    }

    mVoiceCommandListener.onCallback(
        actionId, commandOutput, slotsAsJson, matchedPhrase, interactionId,
        prototypePatternMatched);
  }
}
