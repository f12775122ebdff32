/*
 * Abstract base for a raw byte pipeline: subclasses give its type and connection state and write
 * bytes, and events reach the listener set through setOnCommListener.
 */
package com.galbedex.rcsdk.common.pipeline;

import com.galbedex.rcsdk.comm.CommListener;

/**
 * A raw data pipeline. Events of its channel go to onCommListener.
 */
public abstract class Pipeline {
    protected CommListener onCommListener;

    public abstract PipelineType getPipelineType();

    public abstract boolean isConnected();

    public abstract void writeData(byte[] data);

    public void setOnCommListener(CommListener onCommListener) {
        this.onCommListener = onCommListener;
    }
}
