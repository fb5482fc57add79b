package com.fenvefen.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

/**
 * Launcher screen: picks the image for the customer display, opens the overlay permission
 * settings and starts the display service.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_PICK_IMAGE = 1;

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.statusText);
        findViewById(R.id.btnPickImage).setOnClickListener(v -> pickImage());
        findViewById(R.id.btnOverlayPermission).setOnClickListener(v -> openOverlaySettings());
        // Starting on launch shows the saved image again when the app opens.
        CustomerDisplayService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The overlay permission may have changed on the settings screen.
        updateStatus();
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    private void openOverlaySettings() {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;

        Uri uri = data.getData();
        // Keeps read access after a restart, so the service can still open the image.
        getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getSharedPreferences("fenvefen_prefs", MODE_PRIVATE).edit()
                .putString("image_uri", uri.toString())
                .apply();
        updateStatus();
        // The start command rebuilds the presentation with the new image.
        CustomerDisplayService.start(this);
    }

    private void updateStatus() {
        boolean imageSaved = getSharedPreferences("fenvefen_prefs", MODE_PRIVATE)
                .getString("image_uri", null) != null;
        statusText.setText((imageSaved ? "Gambar tersimpan" : "Belum ada gambar")
                + "\nIzin overlay: "
                + (Settings.canDrawOverlays(this) ? "aktif" : "belum aktif"));
    }
}
