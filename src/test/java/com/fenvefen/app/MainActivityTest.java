/*
 * Robolectric tests of MainActivity's launcher screen covering the launch path, the image pick
 * round trip through onActivityResult, the overlay settings button and the status text refresh on
 * resume. Started services are read from the application's shadow queue. One test hands off to the
 * helpers in CustomerDisplayServiceTest to check that the saved URI reaches the customer display
 * end to end.
 */
package com.fenvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches MainActivity through the manifest's launcher entry, as the home screen does. */
    private ActivityController<MainActivity> launch() {
        // Resolving the launch intent also checks that the manifest's launcher entry points at
        // MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the service start in
        // onCreate and the status update in onResume have both run.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    private String savedUri() {
        return app.getSharedPreferences("fenvefen_prefs", Context.MODE_PRIVATE)
                .getString("image_uri", null);
    }

    private void assertServiceStarted() {
        // getNextStartedService removes the intent it returns from the queue, so each call checks
        // one separate start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, CustomerDisplayService.class), started.getComponent());
    }

    @Test
    public void launchShowsTheScreenAndStartsTheService() {
        MainActivity activity = launch().get();

        assertTrue(status(activity).contains("Belum ada gambar"));
        assertTrue(activity.findViewById(R.id.btnPickImage).isShown());
        assertTrue(activity.findViewById(R.id.btnOverlayPermission).isShown());
        assertServiceStarted();
    }

    @Test
    public void pickedImageIsSavedAndShownOnTheCustomerDisplay() throws IOException {
        MainActivity activity = launch().get();
        // Drops the start made by onCreate, so the later check sees only the start made by
        // onActivityResult.
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.btnPickImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", pick.getType());

        Uri picked = CustomerDisplayServiceTest.writePng(tmp, 4000, 3000);
        // receiveResult calls onActivityResult with the request code the pick intent was started
        // with, here REQUEST_PICK_IMAGE.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(picked.toString(), savedUri());
        // The picked URI is expected as the first entry in the persisted permission list.
        assertEquals(picked, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(status(activity).contains("Gambar tersimpan"));
        assertServiceStarted();

        CustomerDisplayServiceTest.addCustomerDisplay();
        // A new service run reads the saved URI. The expected 2000 is half the width of the
        // 4000-pixel image on the 1920x1080 dp display.
        CustomerDisplayServiceTest.startService();
        Bitmap shown = CustomerDisplayServiceTest.shownBitmap(
                CustomerDisplayServiceTest.latestPresentation());
        assertEquals(2000, shown.getWidth());
    }

    @Test
    public void cancelledPickSavesNothing() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btnPickImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Both results stop at the early return in onActivityResult, one for RESULT_CANCELED and
        // one for an OK result whose intent has no data URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());

        assertNull(savedUri());
        assertTrue(status(activity).contains("Belum ada gambar"));
    }

    @Test
    public void overlayButtonOpensThePermissionSettingsForThisApp() {
        MainActivity activity = launch().get();

        activity.findViewById(R.id.btnOverlayPermission).performClick();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The URI is built from getPackageName, which here is com.fenvefen.app.
        assertEquals(Uri.parse("package:com.fenvefen.app"), settings.getData());
    }

    @Test
    public void statusFollowsTheOverlayPermissionOnReturn() {
        // Sets the value Settings.canDrawOverlays returns when updateStatus reads it.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = launch();
        assertTrue(status(controller.get()).contains("Izin overlay: belum aktif"));

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and then resuming calls onResume again, which rebuilds the status text with the
        // new permission value.
        controller.pause().resume();

        // The prefix makes this check specific, because "Izin overlay: aktif" is not a substring
        // of "Izin overlay: belum aktif".
        assertTrue(status(controller.get()).contains("Izin overlay: aktif"));
    }
}
