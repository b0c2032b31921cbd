/*
 * Unit tests of AppSettings built from the server's settings array of {"key", "value"} objects.
 * They cover typed values, lists, brightness periods and reboot intervals. They also show that
 * malformed entries or values leave defaults in place while the valid entries around them still
 * apply. parse builds each instance with device ID 7 and server time 1234, which come back through
 * the getters.
 */
package com.syrelio.budka.taxitv.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private static AppSettings parse(String json) {
        JsonArray values = JsonParser.parseString(json).getAsJsonArray();
        // 7 and 1234L are passed straight in. They come back from getDeviceID and getServerTime,
        // not from the JSON.
        return new AppSettings(null, values, 7, 1234L);
    }

    @Test
    public void parsesServerSettingsArray() {
        AppSettings settings = parse("["
                + "{\"key\":\"taxiIsMuted\",\"value\":true},"
                + "{\"key\":\"mediaThreshold\",\"value\":0.5},"
                + "{\"key\":\"serverFrequencyRequest\",\"value\":300},"
                + "{\"key\":\"timezoneForClock\",\"value\":\"Europe/Kyiv\"},"
                + "{\"key\":\"autoConnectWiFiName_V2\",\"value\":[\"home:secret\",\"\",\"open\"]},"
                + "{\"key\":\"screenBrightness\",\"value\":{\"default\":0.5,"
                + "\"periods\":[{\"from\":\"0:00\",\"to\":\"23:59:59\",\"value\":0.2}]}}]");
        assertTrue(settings.isMuted());
        assertEquals(0.5f, settings.getMediaThreshold(), 0.0001f);
        assertEquals(300, settings.getServerFrequencyRequest());
        assertEquals("Europe/Kyiv", settings.timezone());
        // Three names go in and the empty one is dropped, leaving two in their original order.
        assertEquals(Arrays.asList("home:secret", "open"), settings.getAutoConnectWiFiNames());
        assertEquals(1234L, settings.getServerTime());
        assertEquals(7, settings.getDeviceID());
        // The one period runs from 0:00 to 23:59:59, so the current time checked next falls inside
        // it.
        assertEquals(1, settings.getScreenBrightnessIntervalsSize());
        // 0.2 of full brightness inside the period, the default (0.5) without a date
        assertEquals(51, settings.getScreenBrightness(new Date()));
        // Brightness is a fraction of 255: 0.2 × 255 = 51, and 0.5 × 255 = 127.5, which comes out
        // as 127.
        assertEquals(127, settings.getScreenBrightness(null));
    }

    @Test
    public void badEntriesAndValuesKeepDefaults() {
        // Each entry fails in a different way: a missing key, a non-object, a string for a number,
        // a null value, an object for a flag and a missing value. The final valid entry still
        // applies, so parsing goes on past bad entries.
        AppSettings settings = parse("["
                + "{\"value\":true},"
                + "\"not an object\","
                + "{\"key\":\"offlineMaxTime\",\"value\":\"many\"},"
                + "{\"key\":\"minEventLevel\",\"value\":null},"
                + "{\"key\":\"isDebugMode\",\"value\":{\"x\":1}},"
                + "{\"key\":\"taxiLatestAPKUrl\"},"
                + "{\"key\":\"taxiIsMuted\",\"value\":true}]");
        assertEquals(AppSettings.DefaultOfflineMaxTime, settings.getOfflineMaxTime());
        assertEquals(AppSettings.DefaultMinEventLevel, settings.getMinEventLevel());
        assertFalse(settings.isDebugModeOn());
        // With the value missing, the URL stays an empty string rather than null.
        assertEquals("", settings.getLatestAPKURL());
        assertTrue(settings.isMuted());
    }

    @Test
    public void rebootIntervalTurnsAutoRebootOn() {
        // Giving a reboot interval is what turns auto-reboot on. No separate flag is sent.
        AppSettings settings = parse("[{\"key\":\"rebootTimeInterval\",\"value\":"
                + "{\"start\":\"3:00\",\"end\":\"4:30\",\"rebootMinUptime\":60,\"rebootOnlyRoot\":false}}]");
        assertTrue(settings.autoRebootOn());
        assertEquals(60, settings.getRebootMinUptime());
        // rebootMaxUptime is not sent, so its default is used.
        assertEquals(AppSettings.DefaultRebootMaxSecUptime, settings.getRebootMaxUptime());
        assertFalse(settings.rebootOnlyRoot());
        // "4:30" is split into hours 4 and minutes 30.
        assertEquals(4, settings.getRebootTimeEnd().hh);
        assertEquals(30, settings.getRebootTimeEnd().mm);
    }
}
