package com.facebook.assistant.sdk.app.client.voicecommands;

import android.content.Context;

import com.facebook.assistant.sdk.app.client.core.DeviceType;

import java.util.ArrayList;

import javax.annotation.Nullable;

public interface VoiceCommandInterface {

    /**
     *
     * @param context application context
     * @param appId assistant application id
     * @param isDev whether the application is in development
     * @param callback receives session activation state changes and error messages
     */

    void activate(Context context, String appId, boolean isDev, DeviceType deviceType, @Nullable SessionStateCallback callback);

    /**
     * Uses the context from the constructor
     * @param appId assistant application id
     * @param isDev whether the application is in development
     */
    void activate(String appId, boolean isDev, DeviceType deviceType);

    void deactivate();

    void registerVoiceCommand(String actionId, byte[] commandInput, VoiceCommandCallback callback);

    void registerDebugVoiceCommand(String actionId, ArrayList<String>debugPhrases, byte[] commandInput, VoiceCommandCallback callback);

    void unregisterVoiceCommand(String actionId);
}
