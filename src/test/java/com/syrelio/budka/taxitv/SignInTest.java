/*
 * Robolectric tests of token entry, with permissions granted before each test. A known token
 * entered through the editor's Go action leads to the content view, a stored token, the reboot
 * service being started, media playing and a single device info report. An unknown token keeps the
 * entry screen, shows the not-found message and stores nothing; an empty token is answered with a
 * prompt.
 */
package com.syrelio.budka.taxitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.syrelio.budka.taxitv.services.RebootDeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppRunBase {
    @Before
    public void setUp() {
        run.grantPermissions();
    }

    @Test
    public void knownTokenSyncsDownloadsAndPlays() throws Exception {
        MainActivity activity = run.start();
        EditText editText = activity.findViewById(R.id.editText);
        editText.setText(run.server.knownToken());
        // IME_ACTION_GO submits the token the way the keyboard's Go key would.
        editText.onEditorAction(EditorInfo.IME_ACTION_GO);
        run.waitUntil("content shown", () -> activity.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
        assertEquals(run.server.knownToken(), run.app.dataStorage().getAccessToken());
        assertTrue(run.app.appSettings().isSupportGeoStream());
        // The first service started on the application is expected to be the reboot service.
        Intent service = shadowOf(run.app).getNextStartedService();
        assertEquals(RebootDeviceService.class.getName(), service.getComponent().getClassName());
        run.waitUntil("media playing", () -> run.currentMediaId() != 0);
        assertEquals(View.GONE, activity.findViewById(R.id.enterAccessTokenView).getVisibility());
        // Exactly one device info report reaches the server.
        assertEquals(1, run.server.deviceInfos.size());
    }

    @Test
    public void unknownTokenShowsServerMessage() throws Exception {
        MainActivity activity = run.start();
        run.signIn("NO-SUCH-TOKEN");
        // Polled because the alert appears only after the server has answered.
        run.waitUntil("error alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reg_token_not_found), shadowOf(alert).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enterAccessTokenView).getVisibility());
        // A rejected token leaves the stored token as an empty string.
        assertEquals("", run.app.dataStorage().getAccessToken());
    }

    @Test
    public void emptyTokenAsksForOne() {
        MainActivity activity = run.start();
        run.signIn("");
        // No wait is needed here: the empty-token alert is already showing right after the call,
        // with no server answer involved.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.empty_token), shadowOf(alert).getMessage().toString());
    }
}
