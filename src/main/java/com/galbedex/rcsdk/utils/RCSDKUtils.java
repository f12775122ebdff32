/*
 * Maps the device's Build.MODEL string to a DeviceType by comparing it, ignoring case, against a
 * fixed set of model names.
 */
package com.galbedex.rcsdk.utils;

import android.os.Build;
import android.text.TextUtils;

import com.galbedex.rcsdk.common.DeviceType;

public class RCSDKUtils {

    public static DeviceType getDeviceType() {
        // UNKNOWN is returned when the model is null, is empty or matches none of the names below.
        DeviceType deviceType = DeviceType.UNKNOWN;
        String model = Build.MODEL;
        // TextUtils.isEmpty treats null the same as "", so the equalsIgnoreCase calls below never
        // run on a null model.
        if (!TextUtils.isEmpty(model)) {
            if (model.equalsIgnoreCase("song")) {
                deviceType = DeviceType.H16;
            } else if (model.equalsIgnoreCase("msm8953 for arm64") || model.equalsIgnoreCase("H12")) {
                deviceType = DeviceType.H12;
            } else if (model.equalsIgnoreCase("h12pro")) {
                deviceType = DeviceType.H12Pro;
            } else if (model.equalsIgnoreCase("h20")) {
                deviceType = DeviceType.H20;
            } else if (model.equalsIgnoreCase("H30") || model.equalsIgnoreCase("ec10")) {
                deviceType = DeviceType.H30;
            }
        }
        return deviceType;
    }

}
