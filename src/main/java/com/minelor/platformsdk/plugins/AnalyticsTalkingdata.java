/*
 * Forwards the Analytics hooks to the TalkingData game SDK: onCreate initialises it from the AppID
 * and ChannelID info keys, resume and pause pass straight through, and profile setters write to
 * one cached TDGAAccount. A purchase is reported as a charge request at once and as a charge
 * success five seconds later.
 */
package com.minelor.platformsdk.plugins;

import android.app.Activity;

import com.minelor.platformsdk.Analytics;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AnalyticsTalkingdata extends Analytics
{
  @Override
  public void onCreate(final Activity activity) {
    super.onCreate(activity);
    ILog("onCreate() keys " + getInfo().toString());
    String appKey = getInfo().optString("AppID");
    String channelID = getInfo().optString("ChannelID");
    // A missing or empty ChannelID falls back to "GP", so initialisation never gets an empty
    // channel.
    if (channelID.length() == 0)
      channelID = "GP"; //Default channel id.
    TalkingDataGA.init(activity.getApplicationContext(), appKey, channelID);
  }

  @Override
  public void onResume() {
    TalkingDataGA.onResume(getActivity());
  }

  @Override
  public void onPause() {
    TalkingDataGA.onPause(getActivity());
  }

  @Override
  public void setCustomerUID(String receiveSDK, String uid) {
  }

  @Override
  public void setUserID(String userID) {
    _userID = userID;
    ILog("logEvent( setUserID " + userID + ")");
    // A null or empty ID clears the cached account, so the next profile setter rebuilds it from
    // the device ID.
    if (null != userID && userID.length() != 0)
    {
      _GAAccount = TDGAAccount.setAccount(userID);
    } else
    {
      _GAAccount = null;
    }
  }

  @Override
  public void setAge(int age) {
    _age = age;
    TDGAAccount account = getGAAccount();
    account.setAge(age);
  }

  @Override
  public void setGender(String gender) {
    _gender = gender;
    // Only "m" and "f" are recognised; any other string maps to UNKNOW, so the MALE start value is
    // always overwritten.
    TDGAAccount.Gender g = TDGAAccount.Gender.MALE;
    if (gender.equals("m"))
    {
      g = TDGAAccount.Gender.MALE;
    } else if (gender.equals("f"))
    {
      g = TDGAAccount.Gender.FEMALE;
    } else
    {
      g = TDGAAccount.Gender.UNKNOW;
    }
    TDGAAccount account = getGAAccount();
    account.setGender(g);
  }

  @Override
  public void setLevel(int level) {
    _level = level;
    TDGAAccount account = getGAAccount();
    account.setLevel(level);
  }

  @Override
  public void trackEvent(final String evtID, final HashMap<String, Object> evtVal)
  {
    ILog("logEvent(" + evtID + "," + evtVal + ")");
    TalkingDataGA.onEvent(evtID, evtVal);
  }

  TDGAAccount _GAAccount;

  /**
   * Creates the account lazily, under the user ID when one is set and otherwise under the
   * TalkingData device ID, then caches it for later setters.
   */
  private TDGAAccount getGAAccount()
  {
      if (_GAAccount != null)
      {
        return _GAAccount;
      }
      if ( _userID != null && _userID.length() != 0)
      {
        _GAAccount = TDGAAccount.setAccount(getUserID());
      } else
      {
        _GAAccount = TDGAAccount.setAccount(TalkingDataGA.getDeviceId());
      }
      return _GAAccount;
  }

  private void onChargeSuccessAfterDelay(final String transactionID, double sec)
  {
    // Each purchase gets its own Timer thread, and the cancel inside run ends that thread after
    // its single report.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
        @Override
        public void run() {
          TDGAVirtualCurrency.onChargeSuccess(transactionID);
          timer.cancel();
        }
      }, (long)(sec * 1000));
  }

  @Override
  public void trackPurchase(final String pid, final String name, final double unitPrice, final int qty, final String transID)
  {
    ILog("logPurchase(" + pid + "," + name + "," + unitPrice + "," + qty + "," + transID + ")");
    try
    {
      String transationID = transID;
      if (transationID == null || transationID.length() == 0) {
        // A generated ID lets the request and the delayed success report refer to the same
        // transaction.
        transationID = Analytics.generateRandomTransactionID(getUserID());
      }
      // The charged amount is the line total, for example 0.99 times 3 gives 2.97, in the currency
      // from getCurrency().
      TDGAVirtualCurrency.onChargeRequest(transationID, pid, unitPrice * qty, getCurrency(), 0, "GooglePlay");
      onChargeSuccessAfterDelay(transationID, 5);
    }
    catch (Exception e)
    {
      ELog("logPurchase failed", e);
    }
  }

  @Override
  public String getVersion()
  {
    return "Talkingdata" + "3.2.12";
  }
}
