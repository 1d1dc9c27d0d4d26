/*
 * Stand-in for the assistant service of the headset's system assistant app, which can't be had
 * here. Robolectric hands out binder(), a Binder that forwards to this Stub's onTransact, so the
 * library reaches it through IAssistantService.Stub.Proxy as from another process. There is no
 * microphone or recogniser: what the user says comes in through say(text) and is matched against
 * the registered phrases, where a {name} word takes words into the slot name.
 */
package com.lorletix.assistant.service;

import static com.facebook.assistant.sdk.app.client.core.AssistantServiceContract.ASSISTANT_SUBSCRIBER_KEY;
import static com.facebook.assistant.sdk.app.client.core.AssistantServiceContract.ERROR_DETAILS_KEY;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.facebook.assistant.sdk.app.aidl.IAssistantService;
import com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssistantService extends IAssistantService.Stub {
    private final Map<String, String> mSubscriberKeys = new HashMap<>();
    private final Map<String, IAssistantSubscriber> mSubscribers = new HashMap<>();
    private final List<Bundle> mCommands = new ArrayList<>();

    public IBinder binder() {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return AssistantService.this.onTransact(code, data, reply, flags);
            }
        };
    }

    @Override
    public String subscribe(String id, IAssistantSubscriber callback) {
        String token = UUID.randomUUID().toString();
        mSubscriberKeys.put(token, id);
        mSubscribers.put(id, callback);
        return token;
    }

    @Override
    public void unsubscribe(String id, String token) {
        if (id.equals(mSubscriberKeys.remove(token))) {
            mSubscribers.remove(id);
        }
    }

    @Override
    public void post(String id, String action, Bundle args) throws RemoteException {
        IAssistantSubscriber subscriber = mSubscribers.get(id);
        switch (action) {
            case "VoiceSdkActivateAssistantApplication":
                subscriber.onActivated(id, args.getString("appName"));
                break;
            case "VoiceSdkRegisterVoiceCommand":
                if (phrases(args).isEmpty()) {
                    Bundle error = new Bundle();
                    error.putString(ERROR_DETAILS_KEY, ": no phrase for " + args.getString("actionId"));
                    subscriber.onError(id, error);
                } else {
                    args.putString(ASSISTANT_SUBSCRIBER_KEY, id);
                    mCommands.add(args);
                }
                break;
            case "VoiceSdkUnregisterVoiceCommand":
                mCommands.removeIf(command -> command.getString("appName").equals(args.getString("appName"))
                        && command.getString("actionId").equals(args.getString("actionId")));
                break;
            case "VoiceSdkDeActivateAssistantApplication":
                mCommands.removeIf(command -> args.getString("appId").equals(command.getString("appId")));
                subscriber.onDeactivated(id, args.getString("appName"));
                break;
        }
    }

    /** The first command with a phrase that matches the text answers its subscriber. */
    public void say(String text) throws RemoteException {
        for (Bundle command : mCommands) {
            for (String phrase : phrases(command)) {
                Bundle slots = match(phrase, text);
                if (slots != null) {
                    Bundle message = new Bundle();
                    message.putString("appId", command.getString("appId"));
                    message.putString("actionId", command.getString("actionId"));
                    message.putByteArray("commandOutput", command.getByteArray("commandInput"));
                    message.putBundle("slots", slots);
                    message.putString("matchedPhrase", text);
                    message.putString("interactionId", UUID.randomUUID().toString());
                    message.putString("prototypePatternMatched", phrase);
                    String id = command.getString(ASSISTANT_SUBSCRIBER_KEY);
                    mSubscribers.get(id).onMessage(id, message);
                    return;
                }
            }
        }
    }

    /** The debug phrases, else the command input read as a phrase. */
    private static List<String> phrases(Bundle command) {
        List<String> debugPhrases = command.getStringArrayList("debugPhrase");
        if (debugPhrases != null && !debugPhrases.isEmpty()) {
            return debugPhrases;
        }
        byte[] input = command.getByteArray("commandInput");
        return input == null || input.length == 0
                ? List.of() : List.of(new String(input, StandardCharsets.UTF_8));
    }

    /** The slots the phrase takes from the text, or null when it doesn't match. */
    private static Bundle match(String phrase, String text) {
        List<String> slotNames = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        for (String word : phrase.trim().split("\\s+")) {
            regex.append(regex.length() == 0 ? "" : "\\s+");
            if (word.matches("\\{\\w+}")) {
                slotNames.add(word.substring(1, word.length() - 1));
                regex.append("(.+?)");
            } else {
                regex.append(Pattern.quote(word));
            }
        }
        Matcher matcher = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }
        Bundle slots = new Bundle();
        for (int i = 0; i < slotNames.size(); i++) {
            slots.putString(slotNames.get(i), matcher.group(i + 1));
        }
        return slots;
    }
}
