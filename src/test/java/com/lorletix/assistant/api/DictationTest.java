package com.lorletix.assistant.api;

import static com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationContract.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.lorletix.assistant.api.unity.UnityDictationListener;
import com.lorletix.assistant.api.unity.UnityDictationListenerBinding;
import com.lorletix.assistant.api.unity.dictation.UnityDictationServiceFragment;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationConfiguration;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationListener;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;
import com.lorletix.assistant.service.StandIns;
import com.lorletix.assistant.service.voicesdk.dictation.PlatformDictationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {
  /**
   * Serves as the component name in the refused-bind test and as the intent target in the
   * silent-service test.
   */
  private static final String SERVICE = PlatformDictationService.class.getName();

  private final ActivityController<Activity> mActivity = Robolectric.buildActivity(Activity.class).setup();
  private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());
  private final Calls mCalls = new Calls();

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Attaches with client version "57.0" and idles, so the bind is done before the SDK is used.
   */
  private PlatformDictationSDK attach() {
    UnityDictationServiceFragment fragment = UnityDictationServiceFragment.createAndAttach(mActivity.get(), "57.0");
    idle();
    return fragment.getService();
  }

  /** Starts, says three words and stops; the listener hears the whole run under one id. */
  private void dictate(PlatformDictationSDK sdk, StandIns standIns, PlatformDictationConfiguration configuration) {
    sdk.startDictation(configuration);
    idle();
    standIns.dictation.say("hello big world");
    idle();
    sdk.stopDictation();
    idle();
    // Takes the id the run was given from the first callback: "onStart[abc]" yields "abc". Every
    // later event must carry that same id.
    String id = mCalls.list.get(0).replaceAll("onStart\\[(.*)]", "$1");
    assertEquals(List.of("onStart[" + id + "]",
        "onMicAudioLevel[" + id + ", 50]", "onPartialTranscription[" + id + ", hello]",
        "onMicAudioLevel[" + id + ", 30]", "onPartialTranscription[" + id + ", hello big]",
        "onMicAudioLevel[" + id + ", 50]", "onPartialTranscription[" + id + ", hello big world]",
        "onFinalTranscription[" + id + ", hello big world]", "onStopped[" + id + "]"), mCalls.list);
    assertFalse(sdk.isRequestActive());
  }

  @Test
  public void dictatesFromTheFragment() {
    StandIns standIns = StandIns.install();
    PlatformDictationSDK sdk = attach();
    sdk.setListener(mCalls.of(PlatformDictationListener.class));
    PlatformDictationConfiguration configuration = new PlatformDictationConfiguration();
    configuration.dictationServiceType = "TestDictation";

    dictate(sdk, standIns, configuration);

    Message start = standIns.dictation.received.get(1);
    assertEquals(EVENT_TYPE_START_DICTATION, start.what);
    assertEquals("TestDictation", start.getData().getBundle(EXTRA_CONFIGURATION).getString(DICTATION_SERVICE_TYPE));
    assertEquals("57.0", start.getData().getString("clientSDKVersion"));
    // Destroying the Activity and idling unbinds exactly one connection.
    mActivity.destroy();
    idle();
    assertEquals(1, mApp.getUnboundServiceConnections().size());
  }

  @Test
  public void dictatesFromTheOlderFragment() {
    StandIns standIns = StandIns.install();
    com.lorletix.assistant.api.unity.UnityDictationServiceFragment fragment =
        com.lorletix.assistant.api.unity.UnityDictationServiceFragment.createAndAttach(mActivity.get());
    idle();
    PlatformDictationSDK sdk = fragment.getService();
    sdk.setListener(new UnityDictationListenerBinding(mCalls.of(UnityDictationListener.class)));

    // The older listener, wrapped in the binding, records the same callback names and arguments,
    // so dictate's check holds for it too. The configuration passed here is null.
    dictate(sdk, standIns, null);
    mActivity.destroy();
    idle();
    // After the Activity is destroyed, no bound connection is left.
    assertTrue(mApp.getBoundServiceConnections().isEmpty());
  }

  @Test
  public void staysBoundOnceAcrossReattachAndReconnect() {
    StandIns standIns = StandIns.install();
    // A second attach to the same Activity must reuse the first bind.
    attach();
    PlatformDictationSDK sdk = attach();
    assertEquals(1, mApp.getBoundServiceConnections().size());
    sdk.setListener(mCalls.of(PlatformDictationListener.class));
    sdk.startDictation();
    idle();
    // Shutdown while a request is running leaves the SDK inactive. connect() then binds again,
    // still with only one connection.
    sdk.shutdown();
    assertFalse(sdk.isActive());

    sdk.connect();
    idle();
    assertEquals(1, mApp.getBoundServiceConnections().size());
    // Cleared so that dictate's check starts from an empty list.
    mCalls.list.clear();
    dictate(sdk, standIns, null);
  }

  @Test
  public void opensOneRequestAndDropsOtherSessions() throws Exception {
    StandIns standIns = StandIns.install();
    PlatformDictationSDK sdk = attach();
    sdk.setListener(mCalls.of(PlatformDictationListener.class));
    // Stopping with no request open sends nothing to the service.
    sdk.stopDictation();
    idle();
    assertTrue(standIns.dictation.received.isEmpty());

    sdk.startDictation();
    sdk.startDictation();
    idle();
    assertEquals(2, standIns.dictation.received.size());
    assertTrue(mCalls.list.get(0).startsWith("onError[, " + ERROR_DUPLICATE_REQUEST));

    // A partial transcription tagged with another session is sent back through the client's reply
    // Messenger. It is dropped: only the error and onStart stay recorded, and the request stays
    // open.
    Message partial = Message.obtain(null, EVENT_TYPE_PARTIAL_TRANSCRIPTION);
    Bundle data = new Bundle();
    data.putString("session", "another");
    data.putString(EXTRA_RESPONSE, "not mine");
    partial.setData(data);
    standIns.dictation.received.get(0).replyTo.send(partial);
    idle();
    assertEquals(2, mCalls.list.size());
    assertTrue(sdk.isRequestActive());
  }

  @Test
  public void reportsARefusedBind() {
    // With the bind refused, startDictation reports ERROR_SERVICE_DENIED and "ServiceBindFailed"
    // without idling, and opens no request.
    mApp.declareComponentUnbindable(new ComponentName(VoiceSDKConnection.PACKAGE_NAME, SERVICE));
    PlatformDictationSDK sdk = attach();
    sdk.setListener(mCalls.of(PlatformDictationListener.class));
    sdk.startDictation();
    assertEquals("onError[, " + ERROR_SERVICE_DENIED + ", ServiceBindFailed]", mCalls.list.get(0));
    assertFalse(sdk.isRequestActive());
  }

  @Test
  public void isNotSupportedWhenTheBindThrows() {
    // A bind that throws makes isSupported false. connect() then reports onServiceNotAvailable
    // instead of an error.
    mApp.setThrowInBindService(new SecurityException("not allowed"));
    PlatformDictationSDK sdk = attach();
    assertFalse(sdk.isSupported());
    sdk.setListener(mCalls.of(PlatformDictationListener.class));
    sdk.connect();
    assertEquals("onServiceNotAvailable[" + ERROR_SERVICE_DENIED + ", Cannot connect to the service]", mCalls.list.get(0));
  }

  @Test
  public void timesOutWhenTheServiceNeverAnswers() throws Exception {
    // Binds to a Messenger whose handler ignores every message, so no reply ever comes. The loop
    // sleeps for up to 12 s in 100 ms steps without idling the main looper, and expects the
    // client's ERROR_CLIENT_TIMEOUT to arrive anyway.
    mApp.setComponentNameAndServiceForBindServiceForIntent(VoiceSDKConnection.getServiceIntent(SERVICE),
        new ComponentName(VoiceSDKConnection.PACKAGE_NAME, SERVICE),
        new Messenger(new Handler(Looper.getMainLooper())).getBinder());
    PlatformDictationSDK sdk = attach();
    sdk.setListener(mCalls.of(PlatformDictationListener.class));
    sdk.startDictation();
    idle();
    for (int waited = 0; mCalls.list.isEmpty() && waited < 12000; waited += 100) {
      Thread.sleep(100);
    }
    assertTrue(mCalls.list.get(0).startsWith("onError[, " + ERROR_CLIENT_TIMEOUT));
    assertFalse(sdk.isRequestActive());
  }
}
