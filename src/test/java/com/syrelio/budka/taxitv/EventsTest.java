/*
 * Robolectric tests of event reporting, checked against the events the stub server has received.
 * One test fakes a Wi-Fi connection, presses the centre key on a signed-in activity and checks the
 * device state in the sent event. The other stores 120 info events and checks that all of them
 * arrive over several create requests, while a trace event never does. Both poll through
 * run.waitUntil and read events by title through eventsTitled.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.models.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppRunBase {
    /**
     * Filters the server's received events by exact title. It walks a fresh copy of the list on
     * each call, so repeated polls see new arrivals without iterating the live collection.
     */
    private List<JsonObject> eventsTitled(String title) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : new ArrayList<>(run.server.events)) {
            if (event.get("title").getAsString().equals(title)) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void keyPressIsLoggedWithDeviceStateAndSent() throws Exception {
        // The Wi-Fi manager reports this connection before the activity starts, so the state
        // attached to the key event can carry ssid rank-7.
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setNetworkId(1);
        shadowOf(connection).setSSID("rank-7");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
        MainActivity activity = run.signedIn();
        // A single ACTION_DOWN is dispatched; the test expects an event titled onKeyDown to reach
        // the server.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        run.waitUntil("key event sent", () -> !eventsTitled("onKeyDown").isEmpty());
        // The description is JSON text, but the checks are substring matches, so only the exact
        // quoted "key":"value" forms must appear.
        String description = eventsTitled("onKeyDown").get(0).get("description").getAsString();
        assertTrue(description, description.contains("\"key_code\":\"KEYCODE_DPAD_CENTER\""));
        for (String key : new String[]{"boot_id", "storage", "wifi", "thermal", "time_system"}) {
            assertTrue(key, description.contains("\"" + key + "\""));
        }
        assertTrue(description, description.contains("\"ssid\":\"rank-7\""));
    }

    @Test
    public void storedEventsGoOutInBatchesOfFifty() throws Exception {
        run.signedIn();
        // 120 events at 50 per request need at least three POSTs: 50 + 50 + 20.
        for (int i = 0; i < 120; i++) {
            run.app.eventService().info(Event.Type.GeoScreenApp, "batch " + i, "");
        }
        // Waits for the last event and for a total of exactly 120 batch events, so a lost or
        // duplicated event keeps this false.
        run.waitUntil("all events sent", () -> eventsTitled("batch 119").size() == 1
                && run.server.events.stream().filter(e -> e.get("title").getAsString().startsWith("batch ")).count() == 120);
        long requests = run.server.requests.stream().filter("POST /v1/event/create"::equals).count();
        // A lower bound: 120 / 50 rounded up gives 3.
        assertTrue("requests: " + requests, requests >= 3);
        // trace events stay below the server's minimum level (info) and are not stored
        run.app.eventService().trace(Event.Type.GeoScreenApp, "not sent", "");
        // Sleeping and idling give any sender time to act before the test checks that nothing with
        // this title arrived.
        Thread.sleep(300);
        run.idle();
        assertTrue(eventsTitled("not sent").isEmpty());
    }
}
