/*
 * Builds an explicit intent that targets the assistant service of a chosen device type, binds a
 * caller-supplied connection through the Android Context with it, and unbinds that connection
 * again.
 */
package com.facebook.assistant.sdk.app.client.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AssistantSDKConnectionHelper {

    private static final String TAG = "ConnectionHelper";

    public static Intent getServiceIntent(DeviceType deviceType, String action) {
        final Intent intent = new Intent();
        // Setting a ComponentName makes the intent explicit, naming the package and service class
        // taken from the device type.
        intent.setComponent(new ComponentName(deviceType.getPackageName(), deviceType.getServiceName()));
        intent.setAction(action);
        return intent;
    }

    public static boolean bindService(
            Context context,
            AssistantSDKConnection assistantConnection,
            DeviceType deviceType,
            String action) {
        // BIND_AUTO_CREATE starts the service if it is not running; a false result means no
        // binding was made.
        return context.bindService(
                getServiceIntent(deviceType, action),
                assistantConnection,
                Context.BIND_AUTO_CREATE);
    }

    public static void unbindService(
            Context context,
            AssistantSDKConnection assistantConnection) {
        // Unbinding a connection that is not bound throws IllegalArgumentException; it is logged
        // here and not rethrown.
        try {
            context.unbindService(assistantConnection);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
