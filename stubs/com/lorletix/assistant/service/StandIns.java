/*
 * Installs the stand-ins for the services of the headset's system assistant app, which can't be
 * had here: Robolectric hands each one's binder to the library's bind for the intent it builds.
 */
package com.lorletix.assistant.service;

import static com.facebook.assistant.sdk.app.client.core.AssistantServiceContract.ACTION_REGISTER_VOICE_ACTIONS;

import android.content.Intent;
import android.os.IBinder;

import com.facebook.assistant.sdk.app.client.core.AssistantSDKConnectionHelper;
import com.facebook.assistant.sdk.app.client.core.DeviceType;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;
import com.lorletix.assistant.service.voicesdk.dictation.PlatformDictationService;
import com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService;
import com.lorletix.assistant.service.voicesdk.logging.PlatformLoggerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class StandIns {
  public final PlatformDictationService dictation = new PlatformDictationService();
  public final IVCService ivc = new IVCService();
  public final PlatformLoggerService logger = new PlatformLoggerService();
  public final AssistantService assistant = new AssistantService();

  private StandIns() {}

  public static StandIns install() {
    StandIns standIns = new StandIns();
    register(VoiceSDKConnection.getServiceIntent(PlatformDictationService.class.getName()),
        standIns.dictation.getBinder());
    register(VoiceSDKConnection.getServiceIntent(IVCService.class.getName()), standIns.ivc.getBinder());
    register(VoiceSDKConnection.getServiceIntent(PlatformLoggerService.class.getName()),
        standIns.logger.getBinder());
    for (DeviceType deviceType : DeviceType.values()) {
      register(AssistantSDKConnectionHelper.getServiceIntent(deviceType, ACTION_REGISTER_VOICE_ACTIONS),
          standIns.assistant.binder());
    }
    return standIns;
  }

  private static void register(Intent intent, IBinder binder) {
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        intent, intent.getComponent(), binder);
  }
}
