/*
 * Checks that LUMIGameStatistics forwards to FlurryAgent. init sets the API key, startSession and
 * endSession open and close a session, and each log call records one named event, in call order.
 */
package com.cyvetro.bluetoothrobotcontrollib.lumi;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LUMIGameStatisticsTest {

    @Test
    public void sessionAndEventsReachTheAnalyticsService() {
        Context context = RuntimeEnvironment.getApplication();
        LUMIGameStatistics statistics = LUMIGameStatistics.getInstance();
        // The event log outlives this test and LUMIGameStatistics is a single shared instance, so
        // only events logged after this count are examined.
        int before = FlurryAgent.getLoggedEvents().size();

        statistics.init(context);
        statistics.setLogEnabled(false);
        statistics.startSession(context);
        assertEquals(LUMIGameStatistics.kLUMIFlurryKey, FlurryAgent.getApiKey());
        assertTrue(FlurryAgent.isSessionActive());
        assertFalse(FlurryAgent.isLogEnabled());

        statistics.logAppOpen();
        statistics.logProductActivation();
        statistics.logPlayTime(125);
        statistics.endSession(context);
        assertFalse(FlurryAgent.isSessionActive());

        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents().subList(before, before + 3);
        assertEquals(LUMIGameStatistics.kFlurryAppOpen, events.get(0).name);
        assertEquals(LUMIGameStatistics.kFlurryProductActivated, events.get(1).name);
        assertEquals(LUMIGameStatistics.kFlurryGamePlayTimeEventName, events.get(2).name);
        // The play time goes in as an int and is logged as the string "125" under play_time.
        assertEquals("125", events.get(2).parameters.get("play_time"));
    }
}
