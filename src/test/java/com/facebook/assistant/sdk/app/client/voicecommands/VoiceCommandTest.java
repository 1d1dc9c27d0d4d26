package com.facebook.assistant.sdk.app.client.voicecommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.facebook.assistant.sdk.app.aidl.IAssistantService;
import com.facebook.assistant.sdk.app.aidl.IAssistantSubscriber;
import com.facebook.assistant.sdk.app.client.core.DeviceType;
import com.lorletix.assistant.api.Calls;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandListener;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandListenerBinding;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandServiceFragment;
import com.lorletix.assistant.service.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own Activity, recorder
     * and session list.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());
    private final Calls mCalls = new Calls();
    private final List<String> mSession = new ArrayList<>();

    /**
     * Records each session transition as a string so a test can compare the whole sequence. An
     * error keeps its message, as in "error VoiceSdkAssistantCommandCallback: no phrase for
     * silent".
     */
    private final SessionStateCallback mSessionStateCallback = new SessionStateCallback() {
        @Override
        public void onActivated() {
            mSession.add("activated");
        }

        @Override
        public void onDeactivated() {
            mSession.add("deactivated");
        }

        @Override
        public void onError(String message) {
            mSession.add("error " + message);
        }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Makes a new SDK on every call and idles, so the bind and the activation callback land before
     * it returns.
     */
    private VoiceCommandSDK activate(String appId, DeviceType deviceType) {
        VoiceCommandSDK sdk = new VoiceCommandSDK();
        sdk.activate(mActivity, appId, true, deviceType, mSessionStateCallback);
        idle();
        return sdk;
    }

    /**
     * Consumes the oldest recorded callback and checks every argument but the fifth, which is left
     * unchecked. The input bytes print as Arrays.toString does, since Calls uses deepToString. For
     * example, assertHeard("door", "open the door", "{}", "Open the door", "open the door")
     * accepts "onCallback[door, [..bytes..], {}, Open the door, <anything>, open the door]".
     */
    private void assertHeard(String actionId, String input, String slotsJson, String said, String phrase) {
        String heard = mCalls.list.remove(0);
        String prefix = "onCallback[" + actionId + ", " + Arrays.toString(bytes(input)) + ", " + slotsJson + ", " + said + ", ";
        assertTrue(heard, heard.startsWith(prefix) && heard.endsWith(", " + phrase + "]"));
    }

    @Test
    public void runsVoiceCommandsFromTheFragment() throws RemoteException {
        StandIns standIns = StandIns.install();
        UnityVoiceCommandServiceFragment fragment = UnityVoiceCommandServiceFragment.createAndAttach(mActivity, "client-1");
        idle();
        fragment.activate("app-1", true);
        idle();
        VoiceCommandSDK sdk = fragment.getService();
        UnityVoiceCommandListenerBinding binding = new UnityVoiceCommandListenerBinding(mCalls.of(UnityVoiceCommandListener.class));
        // The said text "turn on the lights" fills the {state} slot, which yields the slots JSON
        // {"state":"on"} checked below.
        sdk.registerDebugVoiceCommand("lights", new ArrayList<>(List.of("turn {state} the lights")), bytes("lights-on-off"), binding);
        sdk.registerVoiceCommand("door", bytes("open the door"), binding);

        standIns.assistant.say("turn on the lights");
        // The capitalised text still matches "open the door", while the callback reports the text
        // exactly as said.
        standIns.assistant.say("Open the door");
        assertHeard("lights", "lights-on-off", "{\"state\":\"on\"}", "turn on the lights", "turn {state} the lights");
        assertHeard("door", "open the door", "{}", "Open the door", "open the door");
        // Once unregistered, the same phrase produces no callback.
        sdk.unregisterVoiceCommand("door");
        standIns.assistant.say("open the door");
        assertTrue(mCalls.list.isEmpty());

        // The fragment activated the SDK with its own callback, so mSession sees only this
        // activation and the deactivation that follows.
        sdk.activate(mActivity, "app-1", true, DeviceType.OCULUS, mSessionStateCallback);
        sdk.deactivate();
        assertEquals(List.of("activated", "deactivated"), mSession);
        // Shutdown followed by an idle releases the single connection.
        sdk.shutdown();
        idle();
        assertEquals(1, mApp.getUnboundServiceConnections().size());
    }

    @Test
    public void dropsWhatIsNotForItAndReportsServiceErrors() throws RemoteException {
        StandIns standIns = StandIns.install();
        // This SDK is never activated, so registering a command on it must not bind anything.
        VoiceCommandSDK notActive = new VoiceCommandSDK(mActivity);
        notActive.registerVoiceCommand("lights", bytes("lights"), new UnityVoiceCommandListenerBinding(mCalls.of(UnityVoiceCommandListener.class)));
        assertTrue(mApp.getBoundServiceConnections().isEmpty());

        // Each activate builds a new SDK. The phrase "lights" belongs only to app1's first SDK,
        // which is not the latest one activated either time the phrase is said. The test expects
        // no callback at all.
        VoiceCommandSDK app1 = activate("app-1", DeviceType.OCULUS);
        app1.registerVoiceCommand("lights", bytes("lights"), new UnityVoiceCommandListenerBinding(mCalls.of(UnityVoiceCommandListener.class)));
        VoiceCommandSDK app2 = activate("app-2", DeviceType.OCULUS);
        app2.registerVoiceCommand("lights", bytes("lamp"), new UnityVoiceCommandListenerBinding(mCalls.of(UnityVoiceCommandListener.class)));
        standIns.assistant.say("lights");
        activate("app-1", DeviceType.OCULUS);
        standIns.assistant.say("lights");
        assertTrue(mCalls.list.isEmpty());

        // An empty phrase is not registered; it is reported through the session callback's
        // onError.
        app2.registerVoiceCommand("silent", new byte[0], new UnityVoiceCommandListenerBinding(mCalls.of(UnityVoiceCommandListener.class)));
        assertEquals("error VoiceSdkAssistantCommandCallback: no phrase for silent", mSession.get(mSession.size() - 1));
    }

    @Test
    public void bindsTheMilanComponentForMilan() {
        StandIns.install();
        // The Oculus component is made unbindable, so a successful activation shows that MILAN
        // binds a different component.
        mApp.declareComponentUnbindable(new ComponentName(DeviceType.OCULUS.getPackageName(), DeviceType.OCULUS.getServiceName()));
        activate("app-1", DeviceType.MILAN);
        assertEquals(List.of("activated"), mSession);
    }

    /**
     * Has the same shape as Binder.onTransact, so a method reference to a stub's public onTransact
     * can be passed to remote().
     */
    private interface Transact {
        boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException;
    }

    /** A binder that hides the local interface, so calls cross the parcel code as between processes. */
    private static IBinder remote(Transact stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.onTransact(code, data, reply, flags);
            }
        };
    }

    private static Bundle bundle(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        return bundle;
    }

    private static String text(Bundle bundle) {
        // Returns "null" for a null Bundle, which the calls made with null arguments expect,
        // instead of throwing.
        return bundle == null ? "null" : bundle.getString("text");
    }

    @Test
    public void carriesCallsAcrossTheWire() throws RemoteException {
        List<String> calls = new ArrayList<>();
        IAssistantSubscriber.Stub subscriber = new IAssistantSubscriber.Stub() {
            @Override
            public void onMessage(String message, Bundle params) {
                calls.add("message " + message + " " + text(params));
            }

            @Override
            public void onActivated(String message, String token) {
                calls.add("activated " + message + " " + token);
            }

            @Override
            public void onDeactivated(String message, String token) {
                calls.add("deactivated " + message + " " + token);
            }

            @Override
            public void onError(String message, Bundle error) {
                calls.add("error " + message + " " + text(error));
            }
        };
        IAssistantService.Stub service = new IAssistantService.Stub() {
            @Override
            public String subscribe(String id, IAssistantSubscriber callback) {
                // Records whether the binder that came through the parcel is the test's own stub.
                // Within one process it arrives as the same object, so "true" is expected.
                calls.add("subscribe " + id + " " + (callback.asBinder() == subscriber));
                return "token-1";
            }

            @Override
            public void unsubscribe(String id, String token) {
                calls.add("unsubscribe " + id + " " + token);
            }

            @Override
            public void post(String id, String action, Bundle args) {
                calls.add("post " + id + " " + action + " " + text(args));
            }
        };

        IAssistantService serviceProxy = IAssistantService.Stub.asInterface(remote(service::onTransact));
        assertEquals("token-1", serviceProxy.subscribe("key", subscriber));
        // A non-ASCII string checks that text survives the Parcel unchanged. The next call checks
        // that a null Bundle does too.
        serviceProxy.post("key", "act", bundle("héllo"));
        serviceProxy.post("key", "act", null);
        serviceProxy.unsubscribe("key", "token-1");
        IAssistantSubscriber subscriberProxy = IAssistantSubscriber.Stub.asInterface(remote(subscriber::onTransact));
        subscriberProxy.onMessage("type", bundle("on"));
        subscriberProxy.onMessage("type", null);
        subscriberProxy.onActivated("key", "pkg");
        subscriberProxy.onDeactivated("key", "pkg");
        subscriberProxy.onError("key", bundle("details"));
        subscriberProxy.onError("key", null);

        // Expects every call once, in the order made, with arguments unchanged by the Parcel round
        // trip.
        assertEquals(List.of("subscribe key true", "post key act héllo", "post key act null",
                "unsubscribe key token-1", "message type on", "message type null", "activated key pkg",
                "deactivated key pkg", "error key details", "error key null"), calls);
    }
}
