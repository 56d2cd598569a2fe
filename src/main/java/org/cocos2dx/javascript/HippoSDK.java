/*
 * Keeps the activity passed to initWithActivity in a public static field. Every other method here
 * has an empty body, so calling the init, ad or lifecycle hooks has no effect.
 */
package org.cocos2dx.javascript;

public class HippoSDK {
    public static AppActivity mActivity;
    private static String TAG = "HippoSDK";

    private static String mRewardedVideoScene = "";

    // init Activity
    public static void initWithActivity(AppActivity activity) {
        HippoSDK.mActivity = activity;
    }

    public static void initSDK() {
    }

    public static void initRewardAd() {
    }

    public static void loadRewardedVedio() {
    }

    public static void showRewardedVedio() {
    }

    public static void rewardedVedioEvent(String event) {
    }

    public static void initLoadAdListener() {
    }

    public static void onResume(AppActivity activity) {
    }

    public static void onPause(AppActivity activity) {
    }

}
