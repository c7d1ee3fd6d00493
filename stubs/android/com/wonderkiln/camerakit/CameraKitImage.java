// Stand-in for the CameraKit camera library (not the real library): a captured JPEG.
package com.wonderkiln.camerakit;

public class CameraKitImage {
    private final byte[] jpeg;

    public CameraKitImage(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public byte[] getJpeg() {
        return jpeg;
    }
}
