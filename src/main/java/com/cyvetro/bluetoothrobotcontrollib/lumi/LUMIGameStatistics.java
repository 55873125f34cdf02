/*
 * Wraps the Flurry analytics agent in one shared object, so callers set it up with init, bracket
 * activity with startSession and endSession, and send named events; each call forwards to a static
 * FlurryAgent method using the constants declared here.
 */
package com.cyvetro.bluetoothrobotcontrollib.lumi;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class LUMIGameStatistics {
    public static LUMIGameStatistics instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LUMIGameStatistics getInstance() {
        if (instance==null)
            instance=new LUMIGameStatistics();
        return instance;
    }

    public static boolean isDebug = false;

    public static final String kFlurryAppOpen = "AppOpenTime";
    public static final String kFlurryProductActivated = "LumiActivation";
    public static final String kFlurryGamePlayTimeEventName = "Game Play Time";
    public static final String kLUMIFlurryKey = "YOUR_FLURRY_API_KEY";

    public void init(Context context) {
        FlurryAgent.init(context, kLUMIFlurryKey);
    }
    public void startSession(Context context){
        FlurryAgent.onStartSession(context, kLUMIFlurryKey);
    }
    public void endSession(Context context){
        FlurryAgent.onEndSession(context);
    }
    public void setLogEnabled(boolean isEnable) {
        FlurryAgent.setLogEnabled(isEnable);
    }

    public void logAppOpen(){
        FlurryAgent.logEvent(kFlurryAppOpen);
    }
    public void logProductActivation(){
        FlurryAgent.logEvent(kFlurryProductActivated);
    }
    /**
     * Sends the value as a decimal string under the play_time parameter, so 1500 is logged as
     * "1500"; its unit is whatever the caller passes.
     */
    public void logPlayTime(long time) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("play_time", Long.toString(time));
        FlurryAgent.logEvent(kFlurryGamePlayTimeEventName, params);
    }
}
