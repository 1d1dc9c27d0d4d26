package com.lorletix.assistant.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.api.unity.logging.UnityPlatformLoggerServiceFragment;
import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;
import com.lorletix.assistant.service.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PlatformLoggerTest {

  @Test
  public void logsTheFiveEventsFromTheFragment() {
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    StandIns standIns = StandIns.install();
    PlatformLogger logger = UnityPlatformLoggerServiceFragment.createAndAttach(activity.get(), "60.1").getService();
    logger.logInteractionStart("request-1", "100");
    logger.logInteractionPoint("mic-open", "110");
    logger.logAnnotation("mode", "voice");
    logger.logInteractionEndSuccess("120");
    logger.logInteractionEndFailure("130", "no match");
    shadowOf(Looper.getMainLooper()).idle();

    List<String> logged = new ArrayList<>();
    for (Message message : standIns.logger.received) {
      Bundle data = message.getData();
      // A TreeMap prints its keys in sorted order, so each line does not depend on the Bundle's
      // key order.
      TreeMap<String, String> fields = new TreeMap<>();
      for (String key : data.keySet()) {
        // The session is masked as *, so only its presence is checked.
        fields.put(key, key.equals("session") ? "*" : data.getString(key));
      }
      logged.add(message.what + " " + fields);
    }
    String versions = "clientSDKVersion=60.1, coreBridgeSDKVersion=platformLogger_v0.0.1";
    // The codes follow the order of the calls, not numeric order: 2001, 2004, 2005, 2002, 2003.
    // The annotation arrives as mode::voice, and the "60.1" given at attach comes back as
    // clientSDKVersion.
    assertEquals(List.of(
        "2001 {" + versions + ", request_id=request-1, request_start_time=100, session=*}",
        "2004 {" + versions + ", interaction_point_time=110, log_point=mic-open, session=*}",
        "2005 {" + versions + ", log_annotation=mode::voice, session=*}",
        "2002 {" + versions + ", request_end_time=120, session=*}",
        "2003 {" + versions + ", error_message=no match, request_end_time=130, session=*}"), logged);

    activity.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    // After the activity is destroyed and the looper is idled, exactly one connection is unbound.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void staysBoundWhenReattached() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    StandIns.install();
    UnityPlatformLoggerServiceFragment.createAndAttach(activity, "again", "60.1");
    shadowOf(Looper.getMainLooper()).idle();
    UnityPlatformLoggerServiceFragment.createAndAttach(activity, "again", "60.1");
    shadowOf(Looper.getMainLooper()).idle();
    // Attaching a second time with the same arguments keeps a single bound connection.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
  }
}
