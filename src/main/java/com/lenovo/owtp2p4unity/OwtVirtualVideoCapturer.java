/*
 * Adapts VirtualVideoCapturer to OWT's VideoCapturer interface by reporting a fixed size and frame
 * rate given at construction, and labels the source as a camera.
 */
package com.lenovo.owtp2p4unity;

import owt.base.Stream;
import owt.base.VideoCapturer;

/**
 * Virtual capturer that stores the size and frame rate that OWT reads through VideoCapturer.
 * Frames still arrive only through updateImageBuffer.
 */
public class OwtVirtualVideoCapturer extends VirtualVideoCapturer implements VideoCapturer {

    /**
     * Final, so the reported size and rate never change; a different size needs a new capturer.
     */
    private final int width,height,fps;

    /**
     * The width, height and fps are only stored here. The getters report them to OWT.
     */
    public OwtVirtualVideoCapturer(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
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
        // CAMERA is reported no matter where the frames actually come from.
        return Stream.StreamSourceInfo.VideoSourceInfo.CAMERA;
    }
}
