/*
 * Tests MediaItem built from one media list entry: validity, type taken from the URL's extension,
 * a generated file name and a display time window. Time windows are also tested through
 * TimeOptions.inInterval directly, including ones that wrap past midnight.
 */
package com.syrelio.budka.taxitv.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    private static MediaItem parse(String json) {
        return new MediaItem(null, JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    public void mediaEntryGivesTypeFileNameAndWindow() {
        MediaItem item = parse("{\"id\":7,\"date_update\":1,\"name\":\"Clip\",\"interval\":15,\"order\":2,"
                + "\"url\":\"http://127.0.0.1/files/clip.MP4\",\"playback_id\":3,\"checksum\":\"abc\","
                + "\"time_start\":\"8:00\",\"time_end\":\"9:00\"}");
        assertTrue(item.isValid());
        assertEquals(MediaItem.Type.Video, item.getType());
        assertEquals(15, item.getShowIntervalInSec());
        assertEquals(3, item.getPlaybackID());
        // The name is 1 to 32 hex digits followed by the URL's extension in its original case. The
        // type is still Video even though the extension is upper case.
        assertTrue(item.getFileName().matches("[0-9a-f]{1,32}\\.MP4"));
        // 08:30 UTC is inside the window, 10:00 UTC outside
        assertTrue(item.canDisplayContentByDateTime(new Date(8 * 3600_000L + 1800_000L), "UTC"));
        assertFalse(item.canDisplayContentByDateTime(new Date(10 * 3600_000L), "UTC"));
    }

    @Test
    public void entriesWithoutIdUpdateOrKnownTypeAreInvalid() {
        // Invalid because the id is missing. The next two have unknown types: gif, and a png URL
        // followed by a query.
        assertFalse(parse("{\"date_update\":1,\"url\":\"a.png\"}").isValid());
        assertFalse(parse("{\"id\":1,\"date_update\":1,\"url\":\"a.gif\"}").isValid());
        assertFalse(parse("{\"id\":1,\"date_update\":1,\"url\":\"a.png?x=1\"}").isValid());
        // An unparsable time_start makes the item never displayable, not always displayable.
        MediaItem badTime = parse("{\"id\":1,\"date_update\":1,\"url\":\"a.png\",\"time_start\":\"soon\"}");
        assertFalse(badTime.canDisplayContentByDateTime(new Date(), "UTC"));
    }

    @Test
    public void timeIntervalsWrapPastMidnight() throws Exception {
        TimeOptions start = TimeOptions.parse("23:00");
        TimeOptions end = TimeOptions.parse("1:00");
        // 23:00 to 1:00 wraps past midnight, so 0:30 is inside and 12:00 is not.
        assertTrue(new TimeOptions(0, 30, 0).inInterval(start, end));
        assertFalse(new TimeOptions(12, 0, 0).inInterval(start, end));
        // A start equal to the end counts as covering the whole day.
        assertTrue(new TimeOptions(12, 0, 0).inInterval(start, TimeOptions.parse("23:00")));
        // A null start is accepted, and 5:00 before a 6:00 end is inside.
        assertTrue(new TimeOptions(5, 0, 0).inInterval(null, TimeOptions.parse("6:00")));
    }
}
