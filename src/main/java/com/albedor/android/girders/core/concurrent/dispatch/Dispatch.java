package com.albedor.android.girders.core.concurrent.dispatch;

import java.util.concurrent.Executors;

/**
 * Holds the app-wide dispatcher, whose worker threads are created as needed and reused.
 */
public final class Dispatch {
    private static Dispatcher globalDispatcher;

    private Dispatch() {
    }

    public static synchronized Dispatcher getGlobalDispatcher() {
        if (globalDispatcher == null) {
            globalDispatcher = new Dispatcher(Executors.newCachedThreadPool());
        }
        return globalDispatcher;
    }
}
