/*
 * Drives remote provisioning through the app's screens. Setup launches MainActivity from the
 * launcher intent, taps its Remote button, and builds RemoteActivity from the intent that tap
 * started, with a portal server running in a temporary folder. begin fills in the URL, username
 * and password, taps begin and returns the status text. The server always refuses registration, so
 * these tests cover the refusal and the form's input checks.
 */
package com.valtalio.dynamic_defense.license;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.mvc.views.RemoteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote provisioning from the app's start: the Remote screen against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteProvisioningTest {
    /**
     * Serves as the portal's root and holds its request record; it is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PortalServer portal;
    private RemoteActivity remote;

    @Before
    public void openRemoteScreen() throws Exception {
        portal = Fixtures.startPortal(tmp.getRoot());
        Intent launch = Fixtures.context().getPackageManager()
                .getLaunchIntentForPackage(Fixtures.context().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.act_main_button_remote).performClick();
        // RemoteActivity is built from the intent MainActivity actually started, so that intent's
        // extras reach the screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        remote = Robolectric.buildActivity(RemoteActivity.class, next).setup().get();
    }

    @After
    public void stopPortal() throws Exception {
        portal.stop();
    }

    private String begin(String url, String user, String password) {
        ((EditText) remote.findViewById(R.id.act_remote_edit_URL)).setText(url);
        ((EditText) remote.findViewById(R.id.act_remote_edit_username)).setText(user);
        ((EditText) remote.findViewById(R.id.act_remote_edit_password)).setText(password);
        remote.findViewById(R.id.act_remote_button_begin).performClick();
        // The status is read right after the tap: checks that refuse input leave it at Idle at
        // once, while an accepted form works in the background and the caller must wait.
        return ((TextView) remote.findViewById(R.id.act_remote_status)).getText().toString();
    }

    private String record() {
        return Fixtures.portalRecord(tmp.getRoot());
    }

    @Test
    public void registrationIsRefusedAndFailIsReported() throws Exception {
        // The URL is given as host and port without a scheme.
        begin("127.0.0.1:" + portal.getPort(), "alice", "s3cret");
        TextView status = remote.findViewById(R.id.act_remote_status);

        // The stand-in's licence answer always refuses.
        assertTrue(Fixtures.waitFor(() -> record().contains("/device/status status=FAIL")));
        assertEquals("Status: Failed", status.getText().toString());
        assertEquals("Error: Invalid license", ShadowToast.getTextOfLatestToast());
        // The credentials reach the portal as form fields of the provisioning request.
        assertTrue(record().contains("/device/provision password=s3cret username=alice"));
        // After the failure the URL field is enabled again, so the form can be sent again.
        assertTrue(remote.findViewById(R.id.act_remote_edit_URL).isEnabled());
    }

    @Test
    public void theFormRefusesAnEmptyUrlAndAUsernameWithSpaces() {
        assertEquals("Status: Idle", begin("", "alice", "s3cret"));
        assertEquals("URL cannot be empty", ShadowToast.getTextOfLatestToast());

        assertEquals("Status: Idle", begin("127.0.0.1:" + portal.getPort(), "alice smith", "s3cret"));
        assertEquals("Invalid username", ShadowToast.getTextOfLatestToast());
        // An empty record shows both refusals happen before any request is sent.
        assertEquals("", record());
    }
}
