/*
 * Checks what DataStorage keeps across restarts. Settings received while signed in can be read
 * back through a new DataStorage. The device token survives clearing the SettingsPref preferences,
 * so it must also be kept outside them.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonPrimitive;
import com.syrelio.budka.taxitv.app.DataStorage;
import com.syrelio.budka.taxitv.models.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppRunBase {

    @Test
    public void signedInSettingsAreLoadedAgainAfterARestart() throws Exception {
        run.server.putSetting("offlineMaxTime", new JsonPrimitive(1234));
        run.signedIn();
        AppSettings stored = new DataStorage(run.app).loadSettings();
        assertEquals(1234, stored.getOfflineMaxTime());
        // Neither value is set by putSetting here, so both come from the server's own settings
        // data.
        assertEquals(42, stored.getDeviceID());
        assertTrue(stored.isSupportGeoStream());
    }

    @Test
    public void deviceTokenOutlivesClearedPreferencesThroughItsFile() {
        String token = run.app.dataStorage().getDeviceToken();
        assertTrue(token.length() > 0);
        // commit writes synchronously, so the preferences are already empty when the token is read
        // again.
        run.app.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(token, run.app.dataStorage().getDeviceToken());
    }
}
