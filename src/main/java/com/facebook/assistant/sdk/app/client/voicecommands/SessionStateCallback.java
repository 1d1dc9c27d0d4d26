package com.facebook.assistant.sdk.app.client.voicecommands;

public abstract class SessionStateCallback {

    public abstract void onActivated();

    public abstract void onDeactivated();

    /**
     * Receives error messages reported by the assistant service.
     */
    public abstract void onError(String message);
}
