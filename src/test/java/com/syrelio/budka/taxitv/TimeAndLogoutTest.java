/*
 * Tests on time and logout. The server time is taken when signing in. The device clock is set
 * through an su "date" command only when it is far enough off. The device clock counts as valid
 * before any server time arrives. A revoked token forces a return to the token screen with the
 * stored token cleared.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syrelio.budka.taxitv.interfaces.ISyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeAndLogoutTest extends AppRunBase {
    @Test
    public void serverTimeIsTakenAndDeviceClockSetPastThreshold() throws Exception {
        run.signedIn();
        assertNotNull(run.app.timeProvider().serverCurrentTime());
        // the settings' timestamp is now: the device clock is left alone
        assertTrue(run.suCommands().stream().noneMatch(c -> c.startsWith("date")));

        // Two days back is 2 × 24 × 3600 × 1000 = 172,800,000 ms behind the device clock, far
        // enough off to make the app set the clock.
        long serverTime = System.currentTimeMillis() - 2L * 24 * 3600 * 1000;
        run.app.setServerTime(serverTime);
        // "date -u @" takes whole seconds, hence the division by 1000.
        assertTrue(run.suCommands().contains("date -u @" + serverTime / 1000));
        long providedServerTime = run.app.timeProvider().serverCurrentTime().getTime();
        // One minute of slack covers the time passed between setting and reading.
        assertTrue(Math.abs(providedServerTime - serverTime) < 60 * 1000);
    }

    @Test
    public void rightDeviceClockIsValidBeforeServerTime() throws Exception {
        run.start();
        assertNull(run.app.timeProvider().serverCurrentTime());
        long validTime = run.app.timeProvider().validCurrentTime().getTime();
        assertTrue(Math.abs(validTime - System.currentTimeMillis()) < 60 * 1000);
    }

    @Test
    public void forcedLogoutReturnsToTokenScreen() throws Exception {
        MainActivity activity = run.signedIn();
        // From here the server answers every API request carrying this token with the force-logout
        // code 666.
        run.server.revokeToken(run.server.knownToken());
        // A forced sync makes the 666 answer arrive now instead of at the next regular sync.
        run.app.syncService().sync(ISyncService.SyncType.Force);
        run.waitUntil("token screen", () -> activity.findViewById(R.id.enterAccessTokenView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.contentContainer).getVisibility());
        // Logout leaves an empty string as the token, not null.
        assertEquals("", run.app.dataStorage().getAccessToken());
        assertEquals(false, run.app.geoScreenAPI().isAccessTokenAvailable());
    }
}
