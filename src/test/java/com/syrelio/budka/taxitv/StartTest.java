package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnTokenScreenWithoutToken() {
        GeoScreenApp app = (GeoScreenApp) RuntimeEnvironment.getApplication();
        assertTrue(app.syncService() != null && app.mediaService() != null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enterAccessTokenView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentContainer).getVisibility());
    }
}
