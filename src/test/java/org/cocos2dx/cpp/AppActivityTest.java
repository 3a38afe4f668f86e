/*
 * Robolectric tests that start AppActivity and read, from log messages under TalkingData class
 * tags, what its AnalyticsTalkingdata plug-in passed on. Each test gets a fresh activity after
 * setup, so the init and resume lines are already logged before the test body runs.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minelor.platformsdk.plugins.AnalyticsTalkingdata;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private AnalyticsTalkingdata analytics;

    @Before
    public void start() {
        analytics = Robolectric.buildActivity(AppActivity.class).setup().get().mAnalytics;
    }

    /**
     * Message texts logged under the tag during this test, in logging order.
     */
    private static List<String> sent(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void startInitialisesTalkingData() {
        // The init line carries the package name, the app key and channel from AppActivity, and
        // comes before the resume line.
        assertEquals(List.of("init org.cocos2dx.cpp appKey=TALKINGDATA_APP_ID channelId=GP", "onResume AppActivity"),
                sent("TalkingDataGA"));
        assertEquals("Talkingdata3.2.12", analytics.getVersion());
    }

    /**
     * Profile values go to account "u1" until setUserID("") switches to the device ID from
     * TalkingDataGA. Gender "f" maps to FEMALE, "m" to MALE, and any other string to UNKNOW.
     */
    @Test
    public void profileReachesTheUsersAccountElseTheDevicesAccount() {
        analytics.setUserID("u1");
        analytics.setAge(30);
        analytics.setGender("f");
        analytics.setLevel(7);
        analytics.setUserID("");
        analytics.setGender("m");
        analytics.setGender("x");
        String device = TalkingDataGA.getDeviceId();
        assertEquals(List.of("setAccount u1", "u1 setAge 30", "u1 setGender FEMALE", "u1 setLevel 7",
                "setAccount " + device, device + " setGender MALE", device + " setGender UNKNOW"), sent("TDGAAccount"));
    }

    @Test
    public void trackEventSendsTheEventAndItsValues() {
        HashMap<String, Object> values = new HashMap<>();
        values.put("stage", 3);
        analytics.trackEvent("level_up", values);
        assertTrue(sent("TalkingDataGA").contains("onEvent level_up {stage=3}"));
    }

    @Test
    public void trackPurchaseRequestsTheTotalThenReportsSuccess() throws Exception {
        analytics.setUserID("u1");
        analytics.trackPurchase("coins", "Coins", 0.99, 3, "T1");
        analytics.trackPurchase("coins", "Coins", 0.99, 1, "");
        List<String> charges = sent("TDGAVirtualCurrency");
        // The second request's second word is the transaction ID generated for the empty transID.
        String generated = charges.get(1).split(" ")[1];
        assertTrue(generated, generated.startsWith("u1-"));
        // The amount is unitPrice * qty as a double, written here the same way, 0.99 * 3, so the
        // printed digits match. Currency is USD because the info holds no "Currency".
        assertEquals(List.of("onChargeRequest T1 coins " + 0.99 * 3 + " USD 0.0 GooglePlay",
                "onChargeRequest " + generated + " coins 0.99 USD 0.0 GooglePlay"), charges);

        // Success is expected only after a delay; six seconds are allowed for both reports.
        Thread.sleep(6000);
        assertTrue(sent("TDGAVirtualCurrency").containsAll(List.of("onChargeSuccess T1", "onChargeSuccess " + generated)));
    }
}
