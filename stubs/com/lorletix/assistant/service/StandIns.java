/*
 * Installs the stand-ins for the services of the headset's system assistant app, which can't be
 * had here: Robolectric hands each one's binder to the library's bind for the intent it builds.
 */
package com.lorletix.assistant.service;

import android.content.ComponentName;
import android.os.IBinder;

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

  private StandIns() {}

  public static StandIns install() {
    StandIns standIns = new StandIns();
    register(PlatformDictationService.class.getName(), standIns.dictation.getBinder());
    register(IVCService.class.getName(), standIns.ivc.getBinder());
    register(PlatformLoggerService.class.getName(), standIns.logger.getBinder());
    return standIns;
  }

  private static void register(String service, IBinder binder) {
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        VoiceSDKConnection.getServiceIntent(service),
        new ComponentName(VoiceSDKConnection.PACKAGE_NAME, service), binder);
  }
}
