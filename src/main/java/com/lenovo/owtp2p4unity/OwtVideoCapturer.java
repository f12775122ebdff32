/*
 * Camera1 capturer that also serves as an OWT VideoCapturer, reporting the width, height and fps
 * given to create and CAMERA as its source. create picks a camera by facing through getDeviceName,
 * then stores the size and rate, which are only reported back through the getters.
 */
package com.lenovo.owtp2p4unity;

import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;

import owt.base.Stream;
import owt.base.VideoCapturer;

public final class OwtVideoCapturer extends Camera1Capturer implements VideoCapturer {

    /**
     * Set only by create, which is the only way to build an instance since the constructor is
     * private.
     */
    private int width,height,fps;

    private OwtVideoCapturer(String cameraName,boolean captureToTexture) {
        // No camera events handler is passed to the base capturer.
        super(cameraName, null, captureToTexture);
    }

    public static OwtVideoCapturer create(int width,int height, int fps ,boolean captureToTexture,boolean isFrontFacing)
    {
        String deviceName = getDeviceName(captureToTexture, isFrontFacing);
        OwtVideoCapturer videoCapturer = new OwtVideoCapturer(deviceName, captureToTexture);
        videoCapturer.width = width;
        videoCapturer.height = height;
        videoCapturer.fps = fps;
        return videoCapturer;
    }

    /**
     * Get the deviceName from position and captureToTexture: the first front device if isFront,
     * otherwise the first rear device; if none matches, the first device.
     * @param captureToTexture
     * @param isFront
     * @return deviceName.
     */
    private static String getDeviceName(boolean captureToTexture, boolean isFront) {
        String targetName = null;
        CameraEnumerator enumerator = new Camera1Enumerator(captureToTexture);
        // Devices are scanned in enumerator order and the first one facing the requested way wins.
        for (String deviceName : enumerator.getDeviceNames()) {
            if (isFront && enumerator.isFrontFacing(deviceName)) {
                targetName = deviceName;
                break;
            } else if (!isFront && enumerator.isBackFacing(deviceName)) {
                targetName = deviceName;
                break;
            }
        }

        // Though the intended device does not exist, we return the first device.
        return targetName == null ? enumerator.getDeviceNames()[0] : targetName;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFps() {
        return fps;
    }

    @Override
    public Stream.StreamSourceInfo.VideoSourceInfo getVideoSource() {
        return Stream.StreamSourceInfo.VideoSourceInfo.CAMERA;
    }

    public void switchCamera() {
        // No switch-result handler is passed, so the outcome of the switch is not reported.
        super.switchCamera(null);
    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
