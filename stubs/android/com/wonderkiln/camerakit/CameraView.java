// Stand-in for the CameraKit camera library (not the real library): a plain FrameLayout that keeps flash/facing and "captures" a plain grey JPEG frame, delivered on the main thread.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public class CameraView extends FrameLayout {
    private boolean started;
    private int flash = CameraKit.Constants.FLASH_OFF;
    private int facing = CameraKit.Constants.FACING_BACK;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only sets a flag; the CameraKit view starts the camera preview.
     */
    public void start() { started = true; }
    public void stop() { started = false; }
    public boolean isStarted() { return started; }

    public int getFlash() { return flash; }
    public void setFlash(int flash) { this.flash = flash; }

    public int toggleFlash() {
        switch (flash) {
            case CameraKit.Constants.FLASH_OFF:
                flash = CameraKit.Constants.FLASH_ON;
                break;
            case CameraKit.Constants.FLASH_ON:
                flash = CameraKit.Constants.FLASH_AUTO;
                break;
            default:
                flash = CameraKit.Constants.FLASH_OFF;
        }
        return flash;
    }

    public int getFacing() { return facing; }

    public int toggleFacing() {
        facing = facing == CameraKit.Constants.FACING_BACK ? CameraKit.Constants.FACING_FRONT : CameraKit.Constants.FACING_BACK;
        return facing;
    }

    /**
     * Encodes a flat grey 640x480 JPEG at quality 90 rather than taking a camera picture as
     * CameraKit does.
     */
    public void captureImage(final CameraKitEventCallback<CameraKitImage> callback) {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final CameraKitImage image = new CameraKitImage(out.toByteArray());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.callback(image);
            }
        });
    }
}
