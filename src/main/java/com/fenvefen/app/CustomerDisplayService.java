/*
 * Keeps a saved image shown full screen on the first non-default display for as long as the
 * service runs, as a sticky foreground service. start() launches it; onCreate registers a display
 * listener and posts an ongoing notification, and each start command or display add/remove then
 * tries to rebuild the presentation. The image URI is read from shared preferences and decoded
 * twice, first for bounds only and then downsampled toward the target display's real pixel size.
 * The presentation field is the only shared state, and it is dismissed before any replacement is
 * assigned.
 */
package com.fenvefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.IOException;

public class CustomerDisplayService extends Service {

    private static final String CHANNEL_ID = "fenvefen_channel";
    private static final int NOTIF_ID = 1;

    private DisplayManager displayManager;
    private CustomerPresentation presentation;

    /**
     * On O and later a service started with startForegroundService must call startForeground soon
     * after, which onCreate does.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CustomerDisplayService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // A null handler delivers the callbacks on the looper of the calling thread, here the one
        // running onCreate.
        displayManager.registerDisplayListener(displayListener, null);
        createNotificationChannelIfNeeded();
        // Called in onCreate so the foreground requirement is met before any start command
        // arrives.
        startForeground(NOTIF_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showOnSecondaryDisplay();
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is harmless since it is unused.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops display callbacks so the destroyed service no longer builds new presentations.
        displayManager.unregisterDisplayListener(displayListener);
        dismissPresentation();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final DisplayManager.DisplayListener displayListener =
            new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    showOnSecondaryDisplay();
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    // Any removed display clears the presentation, which is then shown again on the
                    // first secondary display left, if any.
                    dismissPresentation();
                    showOnSecondaryDisplay();
                }

                @Override
                public void onDisplayChanged(int displayId) {}
            };

    private void showOnSecondaryDisplay() {
        Display secondary = findSecondaryDisplay();
        if (secondary == null) return;

        // The bitmap is decoded before the old presentation is dismissed, so the old image stays
        // up meanwhile; a null bitmap still yields a black screen.
        Bitmap bitmap = loadSavedBitmap(secondary);
        dismissPresentation();

        presentation = new CustomerPresentation(this, secondary, bitmap);
        try {
            presentation.show();
        } catch (Exception e) {
            presentation = null;
        }
    }

    private void dismissPresentation() {
        if (presentation != null) {
            try { presentation.dismiss(); } catch (Exception ignored) {}
            presentation = null;
        }
    }

    private Display findSecondaryDisplay() {
        for (Display d : displayManager.getDisplays()) {
            // Only the first non-default display in getDisplays order is used, even when several
            // are attached.
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY) return d;
        }
        return null;
    }

    /**
     * Loads the saved bitmap from SharedPreferences URI.
     * Uses inSampleSize to avoid OOM on the secondary display.
     */
    private Bitmap loadSavedBitmap(Display targetDisplay) {
        SharedPreferences prefs = getSharedPreferences("fenvefen_prefs", MODE_PRIVATE);
        String uriStr = prefs.getString("image_uri", null);
        if (uriStr == null) return null;

        Uri uri = Uri.parse(uriStr);
        DisplayMetrics dm = new DisplayMetrics();
        targetDisplay.getRealMetrics(dm);

        try {
            // First pass: read image dimensions only
            BitmapFactory.Options check = new BitmapFactory.Options();
            check.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decoding allocates no pixels and only fills outWidth
            // and outHeight.
            decode(uri, check);

            // Calculate sample size to match target display
            int sampleSize = calculateInSampleSize(check, dm.widthPixels, dm.heightPixels);

            // Second pass: decode at correct size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return decode(uri, options);

        } catch (IOException e) {
            // A missing or unreadable file gives null, so the presentation shows only black.
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options opts) throws IOException {
        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
        if (pfd == null) return null;
        try {
            return BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
        } finally {
            // Closing in finally releases the descriptor even when decoding fails.
            pfd.close();
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        int height = opts.outHeight;
        int width = opts.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image on a 1920x1080 display gives halves 2000 and 1500; size 1
        // passes both checks and becomes 2, then 750 < 1080 stops, returning 2 for a 2000x1500
        // decode.
        if (height > reqHeight || width > reqWidth) {
            int halfH = height / 2;
            int halfW = width / 2;
            while ((halfH / inSampleSize) >= reqHeight && (halfW / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private void createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the ongoing notification unobtrusive; creating a channel with
            // an existing ID does not add a duplicate.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Customer Display",
                    NotificationManager.IMPORTANCE_MIN);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            // Before O, notifications have no channels, so the builder takes only the context.
            builder = new Notification.Builder(this);
        }
        return builder
                .setContentTitle("Customer Display aktif")
                .setSmallIcon(android.R.drawable.ic_menu_gallery)
                .setOngoing(true)
                .build();
    }
}
