/*
 * Runtime configuration that IVCSDK sends under EXTRA_CONFIG with every message.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.os.Bundle;

public class WitRuntimeConfiguration {
    public String clientName;

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("clientName", clientName);
        return bundle;
    }
}
