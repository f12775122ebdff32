/*
 * Runs one background thread per instance that calls tick on every registered Tickable about every
 * 100 ms. Listeners are kept through weak references, so a Tickable that nothing else references
 * is dropped once its reference is cleared. getInstance returns one lazily created shared
 * instance.
 */
package com.galbedex.rcsdk.request;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TickScheduler {
    /**
     * The polling thread starts here, so each instance created with new runs its own thread
     * besides the shared one.
     */
    public TickScheduler() {
        //Implement basic Timing Calls
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<WeakReference<Tickable>> staleListeners = new ArrayList<>();
                // The loop has no exit condition, and the sleep follows each pass, so the real
                // period is 100 ms plus the time all tick calls take.
                while (true) {
                    try {
                        // The copy-on-write list iterates a snapshot, so listeners added or
                        // removed during a pass cause no error and take effect on the next pass.
                        for (WeakReference<Tickable> listener : listeners) {
                            Tickable t = listener.get();
                            if (t != null) {
                                try {
                                    // tick runs on the polling thread, and an exception from one
                                    // listener does not stop the rest.
                                    t.tick();
                                } catch (Exception e) {
                                    //Ignore errors
                                }
                            } else {
                                staleListeners.add(listener);
                            }
                        }
                    } catch (Exception e) {
                        //ignore
                    } finally {
                        try {
                            if (staleListeners.size() > 0) {
                                // Cleared references are removed only after the pass, not during
                                // it.
                                listeners.removeAll(staleListeners);
                                staleListeners.clear();
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                    try {
                        Thread.sleep(INTERVAL_MS);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    public static final long INTERVAL_MS = 100;
    public static TickScheduler instance = null;
    public final List<WeakReference<Tickable>> listeners = new CopyOnWriteArrayList<>();

    public synchronized static TickScheduler getInstance() {
        if (instance == null) instance = new TickScheduler();
        return instance;
    }

    /**
     * Duplicates are detected by identity, so registering the same object twice keeps one entry.
     */
    public void addListener(Tickable tickable) {
        boolean existed = false;
        for (WeakReference<Tickable> listener : listeners) {
            if (listener.get() == tickable) {
                existed = true;
                break;
            }
        }
        if (!existed) listeners.add(new WeakReference<>(tickable));
    }

    /**
     * Removes only the first entry holding this object; if the object is not registered, nothing
     * changes.
     */
    public void removeListener(Tickable tickable) {
        for (WeakReference<Tickable> listener : listeners) {
            if (listener.get() == tickable) {
                listeners.remove(listener);
                break;
            }
        }
    }
}
