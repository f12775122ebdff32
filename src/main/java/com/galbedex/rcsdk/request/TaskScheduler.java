package com.galbedex.rcsdk.request;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared timer for delayed and repeating tasks
 */
public class TaskScheduler {
    public static TaskScheduler instance = null;

    public synchronized static TaskScheduler getInstance() {
        if (instance == null) instance = new TaskScheduler();
        return instance;
    }

    /**
     * A single Timer thread runs all tasks one after another, so a slow task delays the rest. An
     * uncaught exception in a task cancels the timer, and later schedule calls then throw
     * IllegalStateException.
     */
    public final Timer timer = new Timer();

    public TaskScheduler() {

    }

    /**
     * Delay single call
     *
     * @param task  TimerTask task
     * @param delay time relative to the current time
     */
    public void schedule(TimerTask task, long delay) {
        // A TimerTask can be scheduled only once; passing the same instance again throws
        // IllegalStateException.
        timer.schedule(task, delay);
    }

    /**
     * Repeat tasks with a fixed delay between executions
     *
     * @param task  TimerTask task
     * @param delay time relative to the current time
     * @param loop  period in ms
     */
    public void scheduleRepeating(TimerTask task, long delay, long loop) {
        timer.schedule(task, delay, loop);
    }
}
