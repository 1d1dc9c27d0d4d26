/*
 * Callbacks IVCSDK makes for the messages of the voice-command service. Each event comes in two
 * forms: with the request ID for clients of version 57 and up, and without it otherwise.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

/**
 * Only onAudioDurationTrackerFinished and onServiceNotAvailable have a single form. IVCTest shows
 * onServiceNotAvailable reporting a refused bind as ServiceBindFailed, and a throwing bind as
 * SecurityException with its message.
 */
public interface IVCEventsListener {

    void onError(String error, String errorMessage, String json);

    void onError(String error, String errorMessage, String json, String requestId);

    void onAborted();

    void onAborted(String requestId);

    void onPartialResponse(String json);

    void onPartialResponse(String json, String requestId);

    void onResponse(String json);

    void onResponse(String json, String requestId);

    void onRequestCompleted();

    void onRequestCompleted(String requestId);

    void onMicLevelChanged(float level);

    void onMicLevelChanged(float level, String requestId);

    /**
     * Comes first in a request, and IVCTest reads the request id from it.
     */
    void onRequestCreated();

    void onRequestCreated(String requestId);

    void onStartListening();

    void onStartListening(String requestId);

    /**
     * reason is one of IVCContract's STOP_REASON_ values. IVCTest sees STOP_REASON_INACTIVITY once
     * speech ends and STOP_REASON_DEACTIVATION on an abort.
     */
    void onStoppedListening(int reason);

    void onStoppedListening(int reason, String requestId);

    void onMicDataSent();

    void onMicDataSent(String requestId);

    void onMinimumWakeThresholdHit();

    void onMinimumWakeThresholdHit(String requestId);

    void onPartialTranscription(String text);

    void onPartialTranscription(String text, String requestId);

    void onFullTranscription(String text);

    void onFullTranscription(String text, String requestId);

    void onAudioDurationTrackerFinished(long finishTimestamp, double duration);

    void onServiceNotAvailable(String error, String message);
}
