// Stand-in for the CameraKit camera library (not the real library): receives the captured image.
package com.wonderkiln.camerakit;

public interface CameraKitEventCallback<T> {
    void callback(T event);
}
