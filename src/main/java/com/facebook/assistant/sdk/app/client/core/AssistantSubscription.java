package com.facebook.assistant.sdk.app.client.core;

import com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber;

import javax.annotation.Nullable;

/**
 * A subscriber registered with the assistant service under its key, with the token the service
 * handed back for it.
 */
public class AssistantSubscription {

    private final String mSubscriberKey;
    private final IAssistantSubscriber mSubscriber;
    @Nullable
    private String mToken;

    public AssistantSubscription(String subscriberKey, IAssistantSubscriber subscriber, @Nullable String token) {
        mSubscriberKey = subscriberKey;
        mSubscriber = subscriber;
        mToken = token;
    }

    public String getSubscriberKey() {
        return mSubscriberKey;
    }

    public IAssistantSubscriber getSubscriber() {
        return mSubscriber;
    }

    @Nullable
    public String getToken() {
        return mToken;
    }

    public void setToken(@Nullable String token) {
        mToken = token;
    }
}
