/*
 * Declares a connection contract: connect with string details, disconnect, report state, send
 * request bytes and register listeners.
 */
package com.galbedex.rcsdk.socket;

import com.galbedex.rcsdk.comm.CommListener;

public interface Communicator {

    void connect(String[] connInfo);
    void disconnect();
    boolean isConnect();
    void sendData(String[]reqInfo, byte[] reqData);
    void setListener(CommListener commListener);

    void setListener2(CommListener2 commListener);
}
