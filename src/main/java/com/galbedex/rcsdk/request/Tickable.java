package com.galbedex.rcsdk.request;

/**
 * Ticker interface can be registered with ticker
 */
public interface Tickable {
    /**
     * Called periodically by the ticker
     */
    void tick();
}
