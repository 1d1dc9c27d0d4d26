package com.lorletix.assistant.api;

import static com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCContract.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.api.unity.immersivevoicecommands.UnityIVCServiceFragment;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCEventsListener;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.WitRuntimeConfiguration;
import com.lorletix.assistant.service.StandIns;
import com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IVCTest {
  private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
  private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());
  private final Calls mCalls = new Calls();

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The tag identifies the fragment, and two attaches with the same tag bind once. The runtime
   * config is set before any activation.
   */
  private IVCSDK attach(String tag, String clientSDKVersion, String clientName) {
    IVCSDK sdk = UnityIVCServiceFragment.createAndAttach(mActivity, tag, clientSDKVersion).getService();
    idle();
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    config.clientName = clientName;
    sdk.setRuntimeConfig(config);
    return sdk;
  }

  /** Activates and answers the request id of the onRequestCreated callback. */
  private String activate(IVCSDK sdk) {
    // Clears the list so index 0 is onRequestCreated. "onRequestCreated[r1]" yields "r1", and the
    // form without an id, "onRequestCreated[]", yields "".
    mCalls.list.clear();
    sdk.activate();
    idle();
    return mCalls.list.get(0).replaceAll("onRequestCreated\\[(.*)]", "$1");
  }

  @Test
  public void activatesSpeaksAndAbortsFromTheFragment() {
    StandIns standIns = StandIns.install();
    IVCSDK sdk = UnityIVCServiceFragment.createAndAttach(mActivity, "58.0").getService();
    idle();
    sdk.setListener(mCalls.of(IVCEventsListener.class));
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    config.clientName = "wit-unity";
    sdk.setRuntimeConfig(config);

    String id = activate(sdk);
    // Right after activation, the SDK, the request and the mic all count as active.
    assertTrue(sdk.isActive() && sdk.isRequestActive() && sdk.isMicActive());
    standIns.ivc.say("open the door");
    idle();
    // Partial transcriptions grow word by word, listening stops for inactivity, and a partial
    // response, the response and completion follow, all carrying the same id.
    assertEquals(List.of("onRequestCreated[" + id + "]", "onStartListening[" + id + "]",
        "onPartialTranscription[open, " + id + "]", "onPartialTranscription[open the, " + id + "]",
        "onPartialTranscription[open the door, " + id + "]", "onFullTranscription[open the door, " + id + "]",
        "onStoppedListening[" + STOP_REASON_INACTIVITY + ", " + id + "]",
        "onPartialResponse[{\"text\":\"open the door\"}, " + id + "]",
        "onResponse[{\"text\":\"open the door\"}, " + id + "]", "onRequestCompleted[" + id + "]"), mCalls.list);
    // Completing a request ends the request and the mic, but the SDK itself stays active.
    assertTrue(sdk.isActive());
    assertFalse(sdk.isRequestActive() || sdk.isMicActive());

    mCalls.list.clear();
    sdk.activate("close the door", "{}");
    idle();
    // The response to a text activation is already the second callback.
    assertTrue(mCalls.list.get(1).startsWith("onResponse[{\"text\":\"close the door\"}, "));

    id = activate(sdk);
    mCalls.list.clear();
    // Aborting reports listening stopped for deactivation, then onAborted, and leaves the SDK
    // inactive.
    sdk.deactivateAndAbortRequest(id);
    idle();
    assertEquals(List.of("onStoppedListening[" + STOP_REASON_DEACTIVATION + ", " + id + "]",
        "onAborted[" + id + "]"), mCalls.list);
    assertFalse(sdk.isActive() || sdk.isMicActive());

    for (Message sent : standIns.ivc.received) {
      assertEquals("wit-unity", sent.getData().getBundle(EXTRA_CONFIG).getString("clientName"));
      assertEquals("58.0", sent.getData().getString("clientSDKVersion"));
      assertEquals(IVCSDK_BRIDGE_SDK_VERSION, sent.getData().getString("coreBridgeSDKVersion"));
    }
  }

  @Test
  public void reportsRequestIdsAndPartialResponsesByClientVersion() {
    StandIns standIns = StandIns.install();
    // For "43.0" and client "wit-unity", the callbacks come without request ids and without a
    // partial response.
    IVCSDK witUnity43 = attach("wit-unity 43", "43.0", "wit-unity");
    witUnity43.setListener(mCalls.of(IVCEventsListener.class));
    activate(witUnity43);
    standIns.ivc.say("hello");
    idle();
    assertEquals(List.of("onRequestCreated[]", "onStartListening[]", "onPartialTranscription[hello]",
        "onFullTranscription[hello]", "onStoppedListening[" + STOP_REASON_INACTIVITY + "]",
        "onResponse[{\"text\":\"hello\"}]", "onRequestCompleted[]"), mCalls.list);

    // Unlike "58.0", the version "58" still gets the forms without request ids. For the client
    // named "other", the partial response is delivered.
    IVCSDK unparsed = attach("other 58", "58", "other");
    unparsed.setListener(mCalls.of(IVCEventsListener.class));
    activate(unparsed);
    standIns.ivc.say("hello");
    idle();
    assertTrue(mCalls.list.contains("onPartialResponse[{\"text\":\"hello\"}]"));
    assertTrue(mCalls.list.contains("onRequestCompleted[]"));
  }

  @Test
  public void staysBoundWhenReattached() {
    StandIns.install();
    attach("again", "58.0", "wit-unity");
    // Attaching twice under the same tag leaves one bound connection.
    attach("again", "58.0", "wit-unity");
    assertEquals(1, mApp.getBoundServiceConnections().size());
  }

  @Test
  public void dropsRepliesBeforeTheListenerIsSet() {
    StandIns.install();
    IVCSDK sdk = attach("early", "58.0", "wit-unity");
    // The replies arrive before a listener is set and are dropped. The SDK does not count as
    // active afterwards.
    sdk.activate();
    idle();
    sdk.setListener(mCalls.of(IVCEventsListener.class));
    assertTrue(mCalls.list.isEmpty());
    assertFalse(sdk.isActive() || sdk.isMicActive());
  }

  @Test
  public void reportsAServiceThatCannotBeBound() {
    // A refused bind reports onServiceNotAvailable at once, and the SDK still counts as supported.
    // A bind that throws instead reports the exception's class and message, and makes isSupported
    // false.
    mApp.declareComponentUnbindable(new ComponentName(VoiceSDKConnection.PACKAGE_NAME, IVCService.class.getName()));
    IVCSDK sdk = attach("refused", "58.0", "wit-unity");
    sdk.setListener(mCalls.of(IVCEventsListener.class));
    sdk.activate();
    assertEquals(List.of("onServiceNotAvailable[ServiceBindFailed, Could not bind to service.]"), mCalls.list);
    assertTrue(sdk.isSupported());

    mApp.setThrowInBindService(new SecurityException("not allowed"));
    mCalls.list.clear();
    sdk.connect();
    assertEquals(List.of("onServiceNotAvailable[SecurityException, not allowed]"), mCalls.list);
    assertFalse(sdk.isSupported());
  }
}
