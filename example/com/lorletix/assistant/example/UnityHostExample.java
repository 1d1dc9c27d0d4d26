/*
 * Plays the game's part, as Unity would, since the engine can't run here: one Activity, the
 * stand-ins for the headset's system assistant app, and for each job the fragment calls a game
 * makes, with listeners made by Proxy that print every callback.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
package com.lorletix.assistant.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.api.unity.UnityDictationListener;
import com.lorletix.assistant.api.unity.UnityDictationListenerBinding;
import com.lorletix.assistant.api.unity.dictation.UnityDictationServiceFragment;
import com.lorletix.assistant.api.unity.immersivevoicecommands.UnityIVCServiceFragment;
import com.lorletix.assistant.api.unity.logging.UnityPlatformLoggerServiceFragment;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandListener;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandListenerBinding;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandServiceFragment;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationConfiguration;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationListener;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCEventsListener;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.WitRuntimeConfiguration;
import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;
import com.lorletix.assistant.service.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies a simulated Android runtime whose main looper runs queued work only when
 * idled. For that reason every step that sends to or from a service is followed by idle().
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

  /**
   * Runs everything queued on the main Looper. Binds, service replies and the listener callbacks
   * they trigger wait there, so without this call nothing would print at that step.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Builds a listener for any interface whose every call prints "job: name[args]" and returns
   * null. For example, onStart("id-7") under job "dictation" prints "dictation: onStart[id-7]". A
   * call with no arguments gets null args and prints "[]".
   */
  private static <T> T printing(String job, Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          System.out.println(job + ": " + method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
          return null;
        }));
  }

  @Test
  public void playsTheGame() throws Exception {
    // setup() drives the Activity through create, start and resume, so fragments can be attached
    // to it.
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = controller.get();
    // Installed before the first fragment is attached. Its dictation, ivc, assistant and logger
    // fields are used below to feed speech to, or read messages received by, one service each.
    StandIns standIns = StandIns.install();

    // "60.0" is the client SDK version the fragment reports; DictationTest finds it in the start
    // message as clientSDKVersion. Idling lets the bind finish before the listener is set.
    PlatformDictationSDK dictation = UnityDictationServiceFragment.createAndAttach(activity, "60.0").getService();
    idle();
    dictation.setListener(printing("dictation", PlatformDictationListener.class));
    dictation.startDictation(new PlatformDictationConfiguration());
    idle();
    standIns.dictation.say("what a lovely day");
    idle();
    dictation.stopDictation();
    idle();

    // The older fragment shares its simple name with the imported one, so it is fully qualified
    // here. It takes no version string. Its listener interface is wrapped in
    // UnityDictationListenerBinding to reach the SDK's setListener.
    com.lorletix.assistant.api.unity.UnityDictationServiceFragment olderFragment =
        com.lorletix.assistant.api.unity.UnityDictationServiceFragment.createAndAttach(activity);
    idle();
    PlatformDictationSDK olderDictation = olderFragment.getService();
    olderDictation.setListener(new UnityDictationListenerBinding(printing("older dictation", UnityDictationListener.class)));
    olderDictation.startDictation();
    idle();
    standIns.dictation.say("hello again");
    idle();
    olderDictation.stopDictation();
    idle();

    // The runtime config is set before activate, so the very first message carries the client
    // name.
    IVCSDK ivc = UnityIVCServiceFragment.createAndAttach(activity, "60.0").getService();
    idle();
    ivc.setListener(printing("voice commands", IVCEventsListener.class));
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    config.clientName = "wit-unity";
    ivc.setRuntimeConfig(config);
    ivc.activate();
    idle();
    standIns.ivc.say("open the red door");
    idle();
    ivc.activate("close the door", "{}");
    idle();
    ivc.deactivate();
    idle();

    PlatformLogger logger = UnityPlatformLoggerServiceFragment.createAndAttach(activity, "60.0").getService();
    logger.logInteractionStart("request-1", "1000");
    logger.logInteractionPoint("mic-open", "1010");
    logger.logAnnotation("mode", "voice");
    logger.logInteractionEndSuccess("1020");
    logger.logInteractionEndFailure("1030", "no match");
    idle();
    for (Message message : standIns.logger.received) {
      System.out.println("logger stand-in received: " + message.what + " " + message.getData());
    }

    // "client-1" goes to the fragment, and "app-1" is the app whose commands become live once
    // activate runs.
    UnityVoiceCommandServiceFragment appCommands = UnityVoiceCommandServiceFragment.createAndAttach(activity, "client-1");
    idle();
    appCommands.activate("app-1", true);
    idle();
    // The phrase list is copied into an ArrayList because the method takes an ArrayList. The
    // "{state}" slot lets "turn on the lights" match.
    appCommands.getService().registerDebugVoiceCommand("lights", new ArrayList<>(List.of("turn {state} the lights")),
        "lights".getBytes(StandardCharsets.UTF_8),
        new UnityVoiceCommandListenerBinding(printing("app voice commands", UnityVoiceCommandListener.class)));
    // No idle follows: VoiceCommandTest checks a matched callback right after say returns.
    standIns.assistant.say("turn on the lights");
    appCommands.getService().deactivate();

    // Destroying the Activity and idling lets the fragments unbind; DictationTest counts the
    // unbound connection after the same steps.
    controller.destroy();
    idle();
  }
}
