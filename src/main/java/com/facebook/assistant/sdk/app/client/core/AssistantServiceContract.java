package com.facebook.assistant.sdk.app.client.core;

public class AssistantServiceContract {

    /**
     * The action used by the client to bind to the assistant service.
     */
    public static final String ACTION_REGISTER_VOICE_ACTIONS =
            "com.facebook.assistant.sdk.app.REGISTER_VOICE_ACTIONS";

    public static final String ASSISTANT_SUBSCRIBER_KEY = "subscriberKey";

    /**
    * A string providing more in-depth details about the error. Included in subscription callbacks
     * when an error occurs.
     */
    public static final String ERROR_DETAILS_KEY = "errorDetails";
}
