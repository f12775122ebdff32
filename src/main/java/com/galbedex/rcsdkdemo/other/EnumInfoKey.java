package com.galbedex.rcsdkdemo.other;

/**
 * 类名：EnumInfoKey
 * 类的描述：用于对输出信息进行归类的key
 */
public enum EnumInfoKey {
    /**
     * Groups printInfo output. Each value only appears in the log text.
     */
    Signal, H16Channels, GetControlMode, SetControlMode,//Rc
    Channels,//回调
    CameraVersion, TakePicture, RecordVideo, CameraTime,//相机
    Other
}
