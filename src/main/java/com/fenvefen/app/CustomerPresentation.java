package com.fenvefen.app;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Presentation subclass tied to the secondary Display.
 * Shows a full-screen black background with the loaded bitmap centered.
 */
public class CustomerPresentation extends Presentation {

    private final Bitmap bitmap;

    public CustomerPresentation(Context outerContext, Display display, Bitmap bitmap) {
        super(outerContext, display);
        this.bitmap = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Root layout: fullscreen black background
        LinearLayout root = new LinearLayout(getContext());
        // Opaque black, shown around the image and on its own when no bitmap was saved.
        root.setBackgroundColor(Color.BLACK);
        root.setGravity(Gravity.CENTER);

        // ImageView that shows the bitmap scaled to fit and centered
        ImageView imageView = new ImageView(getContext());
        // Scales the image to fit inside the display, keeping its aspect ratio and centring it.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        root.addView(imageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }
}
