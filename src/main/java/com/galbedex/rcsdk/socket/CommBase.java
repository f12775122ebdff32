/*
 * Base for communicators that keeps one listener of each kind and forwards connection events to
 * them; subclasses call the callOn methods as events happen. Each forward skips a listener that is
 * unset, and setting a listener replaces the previous one.
 */
package com.galbedex.rcsdk.socket;

import com.galbedex.rcsdk.comm.CommListener;
import com.galbedex.rcsdk.common.error.SkyException;

/**
 * Holds a Communicator's listeners and hands its events to them.
 */
public abstract class CommBase implements Communicator {
    protected CommListener commListener;
    protected CommListener2 commListener2;

    @Override
    public void setListener(CommListener commListener) {
        this.commListener = commListener;
    }

    @Override
    public void setListener2(CommListener2 commListener) {
        this.commListener2 = commListener;
    }

    protected void callOnConnectSuccess() {
        if (commListener != null) commListener.onConnectSuccess();
    }

    protected void callOnConnectFail(SkyException exception) {
        if (commListener != null) commListener.onConnectFail(exception);
    }

    protected void callOnDisconnect() {
        if (commListener != null) commListener.onDisconnect();
    }

    /**
     * Data goes to both listeners, the plain one first; only the second also receives info.
     */
    protected void callOnReadData(String[] info, byte[] data) {
        if (commListener != null) commListener.onReadData(data);
        if (commListener2 != null) commListener2.onReadData(info, data);
    }
}
