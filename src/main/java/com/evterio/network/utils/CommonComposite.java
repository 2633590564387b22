package com.evterio.network.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Holds the background work that a screen started, so that it can be dropped in one call when
 * the screen goes.
 */
public class CommonComposite {
    private static final CommonComposite instance = new CommonComposite();
    private final List<Future<?>> tasks = new ArrayList<>();

    public static CommonComposite getInstance() {
        return instance;
    }

    public synchronized void add(Future<?> task) {
        tasks.add(task);
    }

    /**
     * Cancels and forgets every task held.
     */
    public synchronized void cancelAll() {
        for (Future<?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
