package com.tendcloud.tenddata;

import android.util.Log;

/** Stand-in for TalkingData's account: logs each profile value under the account ID. */
public class TDGAAccount
{
  public enum Gender { UNKNOW, MALE, FEMALE }

  private static final String TAG = "TDGAAccount";
  private final String _accountId;

  private TDGAAccount(String accountId) {
    _accountId = accountId;
  }

  /**
   * Only logs and returns a new object, where TalkingData's SDK reports the account to its
   * service.
   */
  public static TDGAAccount setAccount(String accountId) {
    Log.i(TAG, "setAccount " + accountId);
    return new TDGAAccount(accountId);
  }

  public void setAge(int age) {
    Log.i(TAG, _accountId + " setAge " + age);
  }

  public void setGender(Gender gender) {
    Log.i(TAG, _accountId + " setGender " + gender);
  }

  public void setLevel(int level) {
    Log.i(TAG, _accountId + " setLevel " + level);
  }
}
