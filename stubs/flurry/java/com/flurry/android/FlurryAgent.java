/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent). No served Flurry
 * version has the members that LUMIGameStatistics calls, so this small replacement keeps what
 * they hand over (the key, whether a session runs, the logged events with their parameters)
 * and writes it to the log. It sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /**
     * One logged event: its name and its parameters (empty when none were given).
     */
    public static final class Event {
        public final String name;
        public final Map<String, String> parameters;

        Event(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = Collections.unmodifiableMap(new HashMap<String, String>(parameters));
        }
    }

    private static String apiKey;
    private static boolean sessionActive;
    private static boolean logEnabled = true;
    private static final List<Event> events = new ArrayList<Event>();

    private FlurryAgent() {
    }

    /**
     * The context is ignored in this stub, while the Flurry SDK uses it to set up its agent.
     */
    public static synchronized void init(Context context, String key) {
        apiKey = key;
        log("init with key " + key);
    }

    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        sessionActive = true;
        log("session started");
    }

    public static synchronized void onEndSession(Context context) {
        sessionActive = false;
        log("session ended");
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, Collections.<String, String>emptyMap());
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        events.add(new Event(eventName, parameters));
        log("event " + eventName + " " + parameters);
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    public static synchronized boolean isLogEnabled() {
        return logEnabled;
    }

    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<Event>(events);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
