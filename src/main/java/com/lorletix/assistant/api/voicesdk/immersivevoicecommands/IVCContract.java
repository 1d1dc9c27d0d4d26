/*
 * Shared keys and codes for the messages IVCSDK exchanges with the voice-command service. The
 * string constants name Bundle extras: request ID, runtime config, text, options, flags, state,
 * stop reason, mic level, errors and audio-duration data. The int constants are the stop reasons
 * and the message codes that IVCSDK sends as what or switches on when messages come back.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

public class IVCContract {

    /**
     * IVCSDK reads this key from every incoming message to choose between callbacks with and
     * without an ID, and the deactivate overloads put it on outgoing ones.
     */
    public static final String REQUEST_ID = "requestId";

    /**
     * Immersive Voice Commands (aka IVC) specific
     */
    public static final String IVCSDK_BRIDGE_SDK_VERSION = "platformVoiceCommands_v0.0.1";

    /**
     * IVCSDK puts the runtime configuration under this key, as a nested bundle, in every message
     * it sends.
     */
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_JSON = "json";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_OPTIONS = "options";
    public static final String EXTRA_IMMEDIATELY = "immediately";
    public static final String EXTRA_ABORT = "abort";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_STOP_REASON = "stopReason";
    public static final String EXTRA_MIC_LEVEL = "level";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    /**
     * Read from MSG_AUDIO_DURATION_TRACKER_FINISHED messages, the timestamp as a long and the
     * duration as a double, each defaulting to zero.
     */
    public static final String ADT_FINISHED_TIMESTAMP = "finishTimestamp";
    public static final String ADT_DURATION = "duration";

    /**
     * Reasons reported when listening stops.
     */
    public static final int STOP_REASON_NO_REASON_PROVIDED = 0;
    /**
     * Sent under EXTRA_STOP_REASON; IVCSDK uses the zero value above when the key is absent.
     */
    public static final int STOP_REASON_INACTIVITY = 1;
    public static final int STOP_REASON_TIMEOUT = 2;
    public static final int STOP_REASON_DEACTIVATION = 3;

    /**
     * Message codes exchanged with the system service.
     */
    public static final int MSG_ACTIVATE = 1001;
    public static final int MSG_DEACTIVATE = 1002;
    public static final int MSG_SEND_MESSAGE = 1003;
    public static final int MSG_ERROR = 1005;
    public static final int MSG_ABORTED = 1006;
    public static final int MSG_RESPONSE_PARTIAL = 1007;
    public static final int MSG_RESPONSE_FINAL = 1008;
    public static final int MSG_REQUEST_COMPLETED = 1009;
    public static final int MSG_MIC_LEVEL_CHANGED = 1010;
    public static final int MSG_REQUEST_CREATED = 1011;
    public static final int MSG_START_LISTENING = 1012;
    public static final int MSG_STOPPED_LISTENING = 1013;
    public static final int MSG_MIC_DATA_SENT = 1014;
    public static final int MSG_MIN_WAKE_THRESHOLD_HIT = 1015;
    public static final int MSG_PARTIAL_TRANSCRIPTION = 1016;
    public static final int MSG_FULL_TRANSCRIPTION = 1017;
    public static final int MSG_STATE_CHANGED = 1018;
    public static final int MSG_AUDIO_DURATION_TRACKER_FINISHED = 1019;
}
