/*
 * Stand-in for the dictation service of the headset's system assistant app, which can't be had
 * here. There is no microphone or recogniser: what the user says comes in through say(text).
 */
package com.lorletix.assistant.service.voicesdk.dictation;

import static com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationContract.*;

import android.os.Bundle;
import android.os.Message;

import com.lorletix.assistant.service.voicesdk.MessengerService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlatformDictationService extends MessengerService {
  private final List<String> mWords = new ArrayList<>();
  private String mInteractionId;

  @Override
  protected void onReceive(Message message) {
    switch (message.what) {
      case EVENT_TYPE_REGISTER_CLIENT:
        keepClient(message);
        break;
      case EVENT_TYPE_START_DICTATION:
        mInteractionId = UUID.randomUUID().toString();
        mWords.clear();
        reply(EVENT_TYPE_DICTATION_STATE_CHANGED, state("LISTENING"));
        break;
      case EVENT_TYPE_STOP_DICTATION:
        reply(EVENT_TYPE_FULL_TRANSCRIPTION, transcription());
        reply(EVENT_TYPE_DICTATION_STATE_CHANGED, state("IDLE"));
        mInteractionId = null;
        break;
      case EVENT_TYPE_UNREGISTER_CLIENT:
        client = null;
        session = null;
        break;
    }
  }

  /** Hears the words of the text one by one, while a dictation is open. */
  public void say(String text) {
    if (mInteractionId == null) {
      return;
    }
    for (String word : text.trim().split("\\s+")) {
      mWords.add(word);
      Bundle level = event();
      level.putInt(EXTRA_MIC_VOLUME, Math.min(100, 10 * word.length()));
      reply(EVENT_TYPE_MIC_LEVEL_CHANGED, level);
      reply(EVENT_TYPE_PARTIAL_TRANSCRIPTION, transcription());
    }
  }

  private Bundle event() {
    Bundle data = new Bundle();
    data.putString(EXTRA_INTERACTION_ID, mInteractionId);
    return data;
  }

  private Bundle state(String state) {
    Bundle data = event();
    data.putString(EXTRA_STATE, state);
    return data;
  }

  private Bundle transcription() {
    Bundle data = event();
    data.putString(EXTRA_RESPONSE, String.join(" ", mWords));
    return data;
  }
}
