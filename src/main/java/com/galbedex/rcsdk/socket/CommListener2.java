/*
 * Callback for received bytes paired with their connection info strings.
 */
package com.galbedex.rcsdk.socket;

/**
 * Receives data together with the connection info it came from.
 */
public interface CommListener2 {
    void onReadData(String[] info, byte[] data);
}
