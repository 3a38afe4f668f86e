package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for TalkingData's game-analytics SDK, which no registry serves. There is no server to
 * send to, so each call logs what it would send.
 */
public class TalkingDataGA
{
  private static final String TAG = "TalkingDataGA";
  private static String sDeviceId;

  public static void init(Context context, String appKey, String channelId) {
    Log.i(TAG, "init " + context.getPackageName() + " appKey=" + appKey + " channelId=" + channelId);
  }

  public static void onResume(Activity activity) {
    Log.i(TAG, "onResume " + activity.getLocalClassName());
  }

  public static void onPause(Activity activity) {
    Log.i(TAG, "onPause " + activity.getLocalClassName());
  }

  public static void onEvent(String eventId, Map<String, Object> values) {
    Log.i(TAG, "onEvent " + eventId + " " + values);
  }

  /**
   * A random UUID kept only for this process, unlike the SDK's ID, which persists across launches.
   */
  public static synchronized String getDeviceId() {
    if (sDeviceId == null)
      sDeviceId = UUID.randomUUID().toString();
    return sDeviceId;
  }
}
