/*
 * Hands the launcher activity to HippoSDK, ZipManager and the GooglePlayPay singleton as it is
 * created. After that it forwards resume and pause to HippoSDK, and activity results and
 * destruction to GooglePlayPay, each after the matching Cocos2dxActivity step.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.javascript.ZipManager.ZipManager;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity. It hands itself to the classes that the scripts call and passes on the
 * lifecycle calls they need.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once onCreate returns, the tests find this same activity held by all three classes,
        // while billing's connection completes only later, on the main looper.
        HippoSDK.initWithActivity(this);
        ZipManager.initWithActivity(this);
        GooglePlayPay.getInstance().initWithActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HippoSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HippoSDK.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GooglePlayPay.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GooglePlayPay.getInstance().onActivityDestroy();
    }
}
