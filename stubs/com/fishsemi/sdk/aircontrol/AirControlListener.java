package com.fishsemi.sdk.aircontrol;

/**
 * Stand-in for the H16 air-unit SDK (a vendor library, not rebuilt): events of AirController.
 */
public interface AirControlListener {
    void onStartVideoRecordingDone(AirController.Result result);

    void onStopVideoRecordingDone(AirController.Result result);

    void onTakePhotoDone(AirController.Result result);

    void onSetVideoStreamIdDone(AirController.Result result);

    void onToggleCaptureModeDone(AirController.Result result);

    void onSetUartBaudrateDone(AirController.Result result);

    void onCaptureModeChanged(AirController.CaptureMode newMode);

    void onVideoRecordingStatusChanged(boolean isRecording);

    void onVideoStreamIdChanged(int newStreamId);

    void onFreeSpaceChanged(int bytes);

    void onCaptureReady(boolean isCaptureReady);

    void onCameraReady(boolean isCameraReady);

    void onUartReady(boolean isUartReady);
}
