/*
 * Keeps the shared state and contract of analytics plug-ins: subclasses implement the lifecycle,
 * profile, event and purchase calls, and keep profile values in the protected fields. The activity
 * is known only after onCreate, so getActivity gives null before it. The two log helpers tag each
 * line with the concrete subclass's simple name, so one plug-in's lines can be told from
 * another's.
 */
package com.minelor.platformsdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

/** Base of the analytics plug-ins; whoever creates one hands it its info before onCreate. */
public abstract class Analytics
{
  protected String _userID;
  protected int _age;
  protected String _gender;
  protected int _level;

  private Activity _activity;
  /**
   * Starts as an empty object, so getCurrency gives "USD" until setInfo is called; setInfo keeps
   * the caller's object itself, not a copy.
   */
  private JSONObject _info = new JSONObject();

  public void setInfo(JSONObject info) {
    _info = info;
  }

  public JSONObject getInfo() {
    return _info;
  }

  public Activity getActivity() {
    return _activity;
  }

  public String getUserID() {
    return _userID;
  }

  /** Currency of purchase amounts: the info's "Currency", else "USD". */
  public String getCurrency() {
    return _info.optString("Currency", "USD");
  }

  public static String generateRandomTransactionID(String userID) {
    // Example: "u1" gives "u1-" followed by a random 36-character UUID.
    return userID + "-" + UUID.randomUUID();
  }

  public void onCreate(Activity activity) {
    _activity = activity;
  }

  public abstract void onResume();

  public abstract void onPause();

  public abstract void setCustomerUID(String receiveSDK, String uid);

  public abstract void setUserID(String userID);

  public abstract void setAge(int age);

  public abstract void setGender(String gender);

  public abstract void setLevel(int level);

  public abstract void trackEvent(String evtID, HashMap<String, Object> evtVal);

  public abstract void trackPurchase(String pid, String name, double unitPrice, int qty, String transID);

  public abstract String getVersion();

  protected void ILog(String msg) {
    Log.i(getClass().getSimpleName(), msg);
  }

  protected void ELog(String msg, Exception e) {
    Log.e(getClass().getSimpleName(), msg, e);
  }
}
