package com.fishsemi.sdk.d2dcontrol;

/**
 * Stand-in for the H16 air-unit SDK (a vendor library, not rebuilt): events of D2dController.
 */
public interface D2dControlListener {
    void onPairAirDone(boolean result);

    void onAirSignalChanged(int level);

    void onControllerSignalChanged(int level);

    void onLinkConnectionChanged(boolean connected);
}
