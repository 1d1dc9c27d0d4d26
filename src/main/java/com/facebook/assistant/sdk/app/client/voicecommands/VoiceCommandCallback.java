/*
 * Abstract receiver for a matched voice command; VoiceCommandSDK calls onCallback with the action
 * id and the other fields it reads from the service's message bundle.
 */
package com.facebook.assistant.sdk.app.client.voicecommands;

import android.os.Bundle;

import javax.annotation.Nullable;

public abstract class VoiceCommandCallback {

    /**
     * Invoked when a registered voice command is matched.
     */
    public abstract void onCallback(String actionId, @Nullable byte[] commandOutput,
                                    Bundle slots, @Nullable String matchedPhrase,
                                    @Nullable String interactionId, @Nullable String prototypePatternMatched);
}
