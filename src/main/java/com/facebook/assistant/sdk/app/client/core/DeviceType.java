/*
 * Pairs each supported device with the package name and service class name of its assistant
 * service; the connection helper reads both to build an explicit binding intent.
 */
package com.facebook.assistant.sdk.app.client.core;

public enum DeviceType {

    MILAN("com.facebook.wearable.system.speechservice", "com.facebook.assistant.sdk.app.service.entry.AssistantSdkService"),
    OCULUS("com.lorletix.assistant", "com.lorletix.assistant.service.AssistantService");

    private String mPackageName;
    private String mServiceName;

    DeviceType(String packageName, String serviceName) {
        mPackageName = packageName;
        mServiceName = serviceName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getServiceName() {
        return mServiceName;
    }

}
