/*
 * Robolectric tests of geo-stream selection on a signed-in main activity. The menu key opens the
 * selection fragment, which openSelection finds by its tag. The first test checks that stream 1
 * plays by default, that the fragment keeps its loaded list over a detach and attach, and that
 * tapping the second grid entry switches playback and closes the fragment. The second test makes
 * the stub server forbid geo streams and expects the app setting to turn off once the selection is
 * opened.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrelio.budka.taxitv.app.GlideRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GeoStreamTest extends AppRunBase {
    private Fragment openSelection(MainActivity activity) {
        // Idling after the key press lets the fragment transaction commit before the lookup by
        // tag.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        run.idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("GeoStreamSelectionFragmentTag");
        assertNotNull(fragment);
        return fragment;
    }

    @Test
    public void firstStreamIsAutoSelectedAndMenuPicksAnother() throws Exception {
        MainActivity activity = run.signedIn();
        // Media 201 goes with stream id 1, which the next line checks is the only selected one.
        run.waitUntil("first stream playing", () -> run.currentMediaId() == 201);
        assertEquals(Collections.singletonList(1), run.app.mediaService().getSelectedGeoStreamIds());

        Fragment fragment = openSelection(activity);
        // the stream images come through the app's Glide module and request manager
        assertTrue(Glide.with(fragment) instanceof GlideRequests);
        // Two children mean both streams are bound in the grid.
        run.waitUntil("streams listed", () -> ((RecyclerView) fragment.getView().findViewById(R.id.geoStreamsGridView)).getChildCount() == 2);
        // a view made anew shows the list already loaded, with no progress indicator over it
        FragmentManager manager = activity.getSupportFragmentManager();
        // commitNow on a detach and then an attach tears down and rebuilds the fragment's view at
        // once, while the same fragment instance, and the list it already holds, stays.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        RecyclerView grid = fragment.getView().findViewById(R.id.geoStreamsGridView);
        run.waitUntil("streams listed again", () -> grid.getChildCount() == 2);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.progressIndicator).getVisibility());
        assertEquals("Demo Taxi Fleet", ((TextView) fragment.getView().findViewById(R.id.usernameTextView)).getText().toString());
        // Child 1 is the second entry; its button picks stream 2, which plays as media 301.
        TextView name = grid.getChildAt(1).findViewById(R.id.geoStreamName);
        assertEquals("Airport", name.getText().toString());
        grid.getChildAt(1).findViewById(R.id.geoStreamButton).performClick();

        run.waitUntil("second stream playing", () -> run.currentMediaId() == 301);
        assertEquals(Collections.singletonList(2), run.app.mediaService().getSelectedGeoStreamIds());
        // Polled because the fragment may be removed only after the media switch.
        run.waitUntil("selection closed", () -> activity.getSupportFragmentManager().findFragmentByTag("GeoStreamSelectionFragmentTag") == null);
    }

    @Test
    public void forbiddenGeoStreamsAreTurnedOff() throws Exception {
        MainActivity activity = run.signedIn();
        // The refusal is set up after sign-in; the test then expects the setting to turn off once
        // the selection has been opened.
        run.server.forbidGeoStreams();
        openSelection(activity);
        run.waitUntil("geo streams off", () -> !run.app.appSettings().isSupportGeoStream());
        assertFalse(run.app.appSettings().isSupportGeoStream());
    }
}
