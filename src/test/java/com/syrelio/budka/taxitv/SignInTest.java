package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun().grantPermissions();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void knownTokenSyncsDownloadsAndPlays() throws Exception {
        MainActivity activity = run.start();
        run.signIn(run.server.knownToken());
        run.waitUntil("content shown", () -> activity.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
        assertEquals(run.server.knownToken(), run.app.dataStorage().getAccessToken());
        run.waitUntil("media playing", () -> ((TextView) activity.findViewById(R.id.currentMediaId)).getText().toString().matches(".*[1-9].*"));
        assertEquals(View.GONE, activity.findViewById(R.id.enterAccessTokenView).getVisibility());
        assertTrue(run.server.deviceInfos.size() == 1);
    }
}
