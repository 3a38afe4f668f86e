/*
 * Only logs charges; TalkingData's SDK records them for its analytics.
 */
package com.tendcloud.tenddata;

import android.util.Log;

/** Stand-in for TalkingData's charge reports: logs each one. */
public class TDGAVirtualCurrency
{
  private static final String TAG = "TDGAVirtualCurrency";

  public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
                                     double virtualCurrencyAmount, String paymentType) {
    Log.i(TAG, "onChargeRequest " + orderId + " " + iapId + " " + currencyAmount + " " + currencyType + " "
        + virtualCurrencyAmount + " " + paymentType);
  }

  public static void onChargeSuccess(String orderId) {
    Log.i(TAG, "onChargeSuccess " + orderId);
  }
}
