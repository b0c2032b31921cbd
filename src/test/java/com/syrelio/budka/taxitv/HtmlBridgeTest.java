/*
 * Robolectric test of the JavaScript bridge given to HTML media pages. It signs in and waits for
 * an HTML view in the main media view, then takes the object registered as appJSInterface and
 * calls its methods directly. It covers the info getters, event logging, native HTTP calls whose
 * outcomes are traced as events and whose responses are fetched by request id, and file caching,
 * which first returns an empty path and later the path of a cached copy.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.syrelio.budka.taxitv.utils.MD5;
import com.syrelio.budka.taxitv.views.GeoScreenHTMLView;
import com.syrelio.budka.taxitv.views.GeoScreenJSInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HtmlBridgeTest extends AppRunBase {
    @Before
    public void setUp() {
        // Geo streams are off before sign-in so that the main view plays the regular media list,
        // which holds the HTML item.
        run.server.putSetting("isSupportGeoStream", new JsonPrimitive(false));
    }

    @Test
    public void widgetReadsInfoLogsEventsCallsHttpAndCachesFiles() throws Exception {
        // Trace level lets the html_httpCallResponse trace events reach the server; the HTTP calls
        // below are checked through those events.
        run.server.putSetting("minEventLevel", new JsonPrimitive("trace"));
        MainActivity activity = run.signedIn();
        View mainView = activity.findViewById(R.id.mainMediaContentView);
        // Advances the main looper one second at a time, for up to 120 s, until an HTML view is
        // found in the main view.
        for (int i = 0; i < 120 && AppRun.findChild(mainView, GeoScreenHTMLView.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        GeoScreenJSInterface bridge = (GeoScreenJSInterface) shadowOf(AppRun.findChild(mainView, GeoScreenHTMLView.class)).getJavascriptInterface("appJSInterface");

        // The getters return strings: JSON for the device info, with device id 42, and media info
        // that mentions item 104.
        assertTrue(bridge.getAppVersion(), bridge.getAppVersion().contains("1.16.2"));
        JsonObject deviceInfo = JsonParser.parseString(bridge.getDeviceInfo()).getAsJsonObject();
        assertEquals(42, deviceInfo.get("device_id").getAsInt());
        assertTrue(bridge.getMediaInfo(), bridge.getMediaInfo().contains("104"));
        assertTrue(bridge.getDeviceSettings().contains("isSupportGeoStream"));

        bridge.sendLogEvent("info", "widget says", "hello");
        // Events sent from the page carry the type HTMLView, which sets them apart from the app's
        // own events.
        run.waitUntil("widget event sent", () -> new ArrayList<>(run.server.events).stream()
                .anyMatch(e -> e.get("title").getAsString().equals("widget says") && e.get("type").getAsString().equals("HTMLView")));

        // reqId ties each call to its traced outcome and to httpCallResponseObj later; the timeout
        // is given inside the call's JSON.
        bridge.httpCall("{\"reqId\":\"r1\",\"url\":\"" + run.server.baseURL() + "v1/time/now-utc\",\"method\":\"GET\",\"timeout\":5000}");
        run.waitUntil("native http call", () -> run.server.requests.contains("GET /v1/time/now-utc"));
        // a GET carries no data; the trace event gives its length as 0
        run.waitUntil("GET answered", () -> run.eventSent("html_httpCallResponse success", "\"reqId\":\"r1\"", "\"data_length\":0"));
        bridge.httpCall("{\"url\":\"" + run.server.baseURL() + "v1/time/now-utc\",\"method\":\"GET\"}");
        // A call without reqId is logged as failed with "reqId is null", and the event title says
        // the script execution was ignored.
        run.waitUntil("call without reqId logged", () -> run.eventSent("html_httpCallResponse failed [js exec ignored]", "reqId is null"));
        // A POST with no data field is still sent to the server and answered.
        bridge.httpCall("{\"reqId\":\"r3\",\"url\":\"" + run.server.baseURL() + "v1/time/now-utc\",\"method\":\"POST\",\"timeout\":5000}");
        run.waitUntil("POST without data answered", () -> run.server.requests.contains("POST /v1/time/now-utc")
                && run.eventSent("html_httpCallResponse success", "\"reqId\":\"r3\""));

        // header values reach the page as the server sent them
        bridge.httpCall("{\"reqId\":\"r4\",\"url\":\"" + run.server.baseURL() + "files/airport.png\",\"method\":\"GET\",\"timeout\":5000}");
        run.waitUntil("file answered", () -> run.eventSent("html_httpCallResponse success", "\"reqId\":\"r4\""));
        String etag = null;
        // The stored response for r4 holds headers as key/value objects; if etag appeared more
        // than once, the loop would keep the last one.
        for (JsonElement header : JsonParser.parseString(bridge.httpCallResponseObj("r4")).getAsJsonObject().getAsJsonArray("headers")) {
            if (header.getAsJsonObject().get("key").getAsString().equals("etag")) {
                etag = header.getAsJsonObject().get("value").getAsString();
            }
        }
        // The stub server's etag is the file's MD5 in double quotes; the page must receive it
        // unchanged.
        assertEquals("\"" + MD5.calculateMD5(new File("stubs/data/files/airport.png")) + "\"", etag);

        String resource = "{\"url\":\"" + run.server.baseURL() + "files/airport.png\",\"fileExtension\":\"png\",\"ttl\":3600}";
        // The first call only returns an empty string; later calls with the same JSON return a
        // local path once the file is stored.
        assertEquals("", bridge.cacheFile(resource));
        run.waitUntil("file cached", () -> !bridge.cacheFile(resource).isEmpty());
        // Equal lengths show that the whole file was cached.
        assertEquals(new File("stubs/data/files/airport.png").length(), new File(bridge.cacheFile(resource)).length());
    }
}
