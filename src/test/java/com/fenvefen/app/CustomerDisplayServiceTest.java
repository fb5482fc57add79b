/*
 * Robolectric tests that drive CustomerDisplayService through create and start commands, add and
 * remove simulated secondary displays, and inspect the CustomerPresentation dialog that results.
 * The static helpers save a generated PNG's URI under the same preference file and key that
 * MainActivity writes. They also register a 1920 by 1080 dp display and pull the shown ImageView
 * and Bitmap out of the dialog's content view; MainActivityTest reuses them. Each helper that
 * changes displays or starts the service drains the main looper afterwards, so queued display
 * callbacks have run before a test asserts.
 */
package com.fenvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayServiceTest {

    /**
     * Each test gets a fresh folder for its generated images, which is deleted when the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a PNG of the given size and saves its file: URI as the picked image. */
    static Uri writePng(TemporaryFolder tmp, int width, int height) throws IOException {
        File file = tmp.newFile();
        // Only the width and height of the written image matter to the tests that read it back.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    private static void saveImage(Uri uri) {
        // commit writes synchronously rather than in the background like apply, so the URI is
        // stored before the service is started and reads it.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("fenvefen_prefs", Context.MODE_PRIVATE)
                .edit().putString("image_uri", uri.toString()).commit();
    }

    static int addCustomerDisplay() {
        // The qualifier string gives the new display a 1920 by 1080 dp size, the bounds the
        // scaling tests measure decoded images against.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        // Display-added notifications reach listeners through the main looper, so it is drained
        // before the id is returned.
        ShadowLooper.idleMainLooper();
        return id;
    }

    static ServiceController<CustomerDisplayService> startService() {
        // Flags 0 and start id 1; a later startCommand on the returned controller can pass a new
        // id, as the replacement test does.
        ServiceController<CustomerDisplayService> controller =
                Robolectric.buildService(CustomerDisplayService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static CustomerPresentation latestPresentation() {
        // A presentation is a dialog, so the most recently shown dialog is taken as the current
        // presentation; the cast fails if some other dialog was shown later.
        return (CustomerPresentation) ShadowDialog.getLatestDialog();
    }

    static ViewGroup rootOf(CustomerPresentation presentation) {
        ViewGroup content = presentation.findViewById(android.R.id.content);
        // Child 0 of android.R.id.content is the root view the presentation set as its content.
        return (ViewGroup) content.getChildAt(0);
    }

    static Bitmap shownBitmap(CustomerPresentation presentation) {
        // Assumes the ImageView is the root's first child.
        ImageView image = (ImageView) rootOf(presentation).getChildAt(0);
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        // Null means no drawable was set, which the no-image test relies on.
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void createPostsOngoingForegroundNotification() {
        // Only create() runs here, with no start command, so the foreground notification must
        // already be posted during creation.
        CustomerDisplayService service =
                Robolectric.buildService(CustomerDisplayService.class).create().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Customer Display aktif",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("fenvefen_channel", notification.getChannelId());
        // Tests the ongoing bit alone, ignoring any other flags the notification carries.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void startShowsSavedImageScaledForTheCustomerDisplay() throws IOException {
        saveImage(writePng(tmp, 4000, 3000));
        int displayId = addCustomerDisplay();

        startService();

        CustomerPresentation presentation = latestPresentation();
        assertTrue(presentation.isShowing());
        assertEquals(displayId, presentation.getDisplay().getDisplayId());
        Bitmap bitmap = shownBitmap(presentation);
        // The 4000x3000 image is larger than the 1920x1080 display, and the expected result is
        // exactly half each side, 2000x1500, keeping the 4:3 ratio.
        assertEquals(2000, bitmap.getWidth());
        assertEquals(1500, bitmap.getHeight());
    }

    @Test
    public void imageSmallerThanTheDisplayDecodesAtFullSize() throws IOException {
        saveImage(writePng(tmp, 800, 600));
        addCustomerDisplay();

        startService();

        Bitmap bitmap = shownBitmap(latestPresentation());
        // 800x600 already fits inside 1920x1080, so the image is expected at its own size with no
        // reduction.
        assertEquals(800, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
    }

    @Test
    public void withoutSavedImageThePresentationIsBlackAndEmpty() {
        addCustomerDisplay();

        startService();

        CustomerPresentation presentation = latestPresentation();
        assertTrue(presentation.isShowing());
        assertNull(shownBitmap(presentation));
        // With no saved URI the presentation is still shown, with an empty ImageView over a black
        // root background.
        assertEquals(Color.BLACK, ((ColorDrawable) rootOf(presentation).getBackground()).getColor());
    }

    @Test
    public void withoutSecondaryDisplayNothingIsShown() {
        startService();

        // No secondary display exists, so no dialog was ever shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void followsDisplaysAsTheyComeAndGo() {
        startService();

        int displayId = addCustomerDisplay();
        // The display is added after the service started, so showing a presentation there requires
        // the service to react to displays added later.
        assertEquals(displayId, latestPresentation().getDisplay().getDisplayId());

        // Removing another display leaves the customer display showing.
        ShadowDisplayManager.removeDisplay(addCustomerDisplay());
        ShadowLooper.idleMainLooper();
        CustomerPresentation presentation = latestPresentation();
        assertTrue(presentation.isShowing());
        assertEquals(displayId, presentation.getDisplay().getDisplayId());

        // Removing the display the presentation sits on must dismiss it.
        ShadowDisplayManager.removeDisplay(displayId);
        ShadowLooper.idleMainLooper();
        assertFalse(presentation.isShowing());
    }

    @Test
    public void secondStartCommandReplacesThePresentation() {
        addCustomerDisplay();
        ServiceController<CustomerDisplayService> controller = startService();
        CustomerPresentation first = latestPresentation();

        // A second start command on the running service must dismiss the old presentation and show
        // a different one in its place.
        controller.startCommand(0, 2);

        CustomerPresentation second = latestPresentation();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }

    @Test
    public void destroyDismissesAndLaterDisplaysShowNothing() {
        addCustomerDisplay();
        ServiceController<CustomerDisplayService> controller = startService();
        CustomerPresentation presentation = latestPresentation();

        controller.destroy();
        addCustomerDisplay();

        assertFalse(presentation.isShowing());
        // Equality with the dismissed presentation shows that no new dialog appeared for the
        // display added after destroy.
        assertEquals(presentation, latestPresentation());
    }
}
