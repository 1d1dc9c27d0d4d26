/*
 * Mutable per-request option strings; each instance gets its own random UUID as requestID.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import java.util.UUID;

public class WitRequestOptions {
    public String useComposer = "False";
    public String context_map = "";
    public String session_id = "";
    public String requestID = UUID.randomUUID().toString();
}
