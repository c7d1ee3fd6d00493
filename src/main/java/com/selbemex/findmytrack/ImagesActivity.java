/*
 * Drawer screen with two buttons, one opening the image capture screen and one opening the image
 * viewing screen. Both go through openImageScreen, which navigates only when
 * UtilityFunctions.isOnline returns 1. It cancels this screen's requests, forwards any "page"
 * extra, and finishes this activity.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selbemex.findmytrack.util.UtilityFunctions;

public class ImagesActivity extends DrawerActivity {

    View captureImages;
    View viewImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDrawer(R.layout.images_activity, R.id.nav_images, "Images");

        captureImages = findViewById(R.id.captureImages);
        captureImages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openImageScreen(CaptureImageActivity.class);
            }
        });
        viewImages = findViewById(R.id.viewImages);
        viewImages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openImageScreen(ViewImagesActivity.class);
            }
        });
    }

    // CaptureImageActivity and ViewImagesActivity hand "page" back here on their back button.
    private void openImageScreen(Class<?> screen) {
        // When offline, nothing is started and this screen stays open with only a toast.
        if (UtilityFunctions.isOnline(ImagesActivity.this) == 1) {
            cancelRequests();
            Intent intent = new Intent(ImagesActivity.this, screen);
            if (getIntent().hasExtra("page")) {
                intent.putExtra("page", getIntent().getStringExtra("page"));
            }
            // CLEAR_TOP together with finish leaves the chosen screen in place of this one rather
            // than stacked above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            showToast("No Connectivity!!!");
        }
    }
}
