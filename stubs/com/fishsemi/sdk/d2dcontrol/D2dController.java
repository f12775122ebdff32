package com.fishsemi.sdk.d2dcontrol;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the H16 air-unit SDK's device-to-device link controller (the radio link is a
 * device, not rebuilt). Pairing succeeds while an air unit is in pairing range; the static methods
 * play the air unit's side and drive link and signal events to every started controller.
 */
public class D2dController {
    private static final List<D2dController> started = new CopyOnWriteArrayList<>();

    /** Whether an air unit answers a pairing request. */
    public static volatile boolean airUnitInRange = true;

    private final D2dControlListener listener;

    public D2dController(Context context, D2dControlListener listener) {
        this.listener = listener;
    }

    public void start() {
        started.add(this);
    }

    public void stop() {
        started.remove(this);
    }

    public void requestPairAir() {
        boolean paired = airUnitInRange;
        new Thread(() -> {
            listener.onPairAirDone(paired);
            if (paired) linkConnectionChanged(true);
        }).start();
    }

    /** The air unit reports the link's state. */
    public static void linkConnectionChanged(boolean connected) {
        for (D2dController c : started) c.listener.onLinkConnectionChanged(connected);
    }

    /** The air unit reports the signal levels at both ends. */
    public static void signalChanged(int controllerLevel, int airLevel) {
        for (D2dController c : started) {
            c.listener.onAirSignalChanged(airLevel);
            c.listener.onControllerSignalChanged(controllerLevel);
        }
    }
}
