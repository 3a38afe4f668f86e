/*
 * Hosts billing and analytics in the Android lifecycle: onCreate builds the billing object and the
 * TalkingData plug-in, resume and pause reach the analytics, activity results reach billing, and
 * destroy disposes billing.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.minelor.platformsdk.plugins.AnalyticsTalkingdata;

import org.cocos2dx.lib.Cocos2dxIAB;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Activity {
    // Placeholder: the project has no TalkingData app key for the game.
    static final String TALKINGDATA_APP_ID = "TALKINGDATA_APP_ID";

    public Cocos2dxIAB mIab;
    public AnalyticsTalkingdata mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIab = new Cocos2dxIAB();
        mIab.Init(this, mIab);
        mAnalytics = new AnalyticsTalkingdata();
        try {
            // setInfo has to come before the plug-in's onCreate; with these fixed keys and strings
            // the checked JSONException cannot arise, so it is rethrown unchecked.
            mAnalytics.setInfo(new JSONObject().put("AppID", TALKINGDATA_APP_ID).put("ChannelID", "GP"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mAnalytics.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalytics.onResume();
    }

    @Override
    protected void onPause() {
        // Analytics pauses before super.onPause, just as it resumes after super.onResume.
        mAnalytics.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mIab.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mIab.onDestroy();
        super.onDestroy();
    }
}
