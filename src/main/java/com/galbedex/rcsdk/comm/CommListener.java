/*
 * BasePayload installs one of these on its pipeline and relays each event first to its own hooks,
 * then to the user's listener.
 */
package com.galbedex.rcsdk.comm;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * Events of one transport channel: connect, failure, data and disconnect.
 */
public interface CommListener {
    void onConnectFail(SkyException exception);

    void onConnectSuccess();

    void onDisconnect();

    void onReadData(byte[] data);
}
