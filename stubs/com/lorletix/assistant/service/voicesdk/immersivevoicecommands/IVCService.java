/*
 * Stand-in for the immersive voice commands service of the headset's system assistant app, which
 * can't be had here. There is no microphone or recogniser: what the user says comes in through
 * say(text), and the response is the JSON {"text": what was said}.
 */
package com.lorletix.assistant.service.voicesdk.immersivevoicecommands;

import static com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCContract.*;

import android.os.Bundle;
import android.os.Message;

import com.lorletix.assistant.service.voicesdk.MessengerService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class IVCService extends MessengerService {
  private String mRequestId;
  private boolean mListening;

  @Override
  protected void onReceive(Message message) {
    keepClient(message);
    Bundle data = message.getData();
    switch (message.what) {
      case MSG_ACTIVATE:
        mRequestId = UUID.randomUUID().toString();
        answer(MSG_REQUEST_CREATED);
        answer(MSG_STATE_CHANGED, EXTRA_STATE, 3);
        mListening = true;
        answer(MSG_START_LISTENING);
        break;
      case MSG_SEND_MESSAGE:
        mRequestId = UUID.randomUUID().toString();
        answer(MSG_REQUEST_CREATED);
        answer(MSG_RESPONSE_FINAL, EXTRA_JSON, json(data.getString(EXTRA_TEXT)));
        answer(MSG_REQUEST_COMPLETED);
        mRequestId = null;
        break;
      case MSG_DEACTIVATE:
        boolean requestOpen = mRequestId != null;
        mRequestId = data.getString(REQUEST_ID, mRequestId);
        if (mListening) {
          mListening = false;
          answer(MSG_STOPPED_LISTENING, EXTRA_STOP_REASON, STOP_REASON_DEACTIVATION);
        }
        if (requestOpen && data.getBoolean(EXTRA_ABORT)) {
          answer(MSG_ABORTED);
        }
        answer(MSG_STATE_CHANGED, EXTRA_STATE, 0);
        mRequestId = null;
        break;
    }
  }

  /** Hears the text while listening, then answers the request with it. */
  public void say(String text) {
    if (!mListening) {
      return;
    }
    String heard = "";
    for (String word : text.trim().split("\\s+")) {
      heard = heard.isEmpty() ? word : heard + " " + word;
      answer(MSG_PARTIAL_TRANSCRIPTION, EXTRA_TEXT, heard);
    }
    answer(MSG_FULL_TRANSCRIPTION, EXTRA_TEXT, heard);
    mListening = false;
    answer(MSG_STOPPED_LISTENING, EXTRA_STOP_REASON, STOP_REASON_INACTIVITY);
    answer(MSG_RESPONSE_PARTIAL, EXTRA_JSON, json(heard));
    answer(MSG_RESPONSE_FINAL, EXTRA_JSON, json(heard));
    answer(MSG_REQUEST_COMPLETED);
    answer(MSG_STATE_CHANGED, EXTRA_STATE, 1);
    mRequestId = null;
  }

  private static String json(String text) {
    try {
      return new JSONObject().put("text", text).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private void answer(int what) {
    Bundle data = new Bundle();
    data.putString(REQUEST_ID, mRequestId);
    reply(what, data);
  }

  private void answer(int what, String key, String value) {
    Bundle data = new Bundle();
    data.putString(REQUEST_ID, mRequestId);
    data.putString(key, value);
    reply(what, data);
  }

  private void answer(int what, String key, int value) {
    Bundle data = new Bundle();
    data.putString(REQUEST_ID, mRequestId);
    data.putInt(key, value);
    reply(what, data);
  }
}
