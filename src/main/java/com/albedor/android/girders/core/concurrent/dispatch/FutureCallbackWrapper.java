/*
 * Makes every callback added through it run on the main looper. addCallback gives Guava an
 * executor that posts each callback run to a main-thread Handler, and getFuture returns the same
 * future unchanged for other uses.
 */
package com.albedor.android.girders.core.concurrent.dispatch;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * Wraps a future so that its callbacks run on the main thread, where they may touch views.
 */
public class FutureCallbackWrapper<T> {
    private final ListenableFuture<T> future;

    public FutureCallbackWrapper(ListenableFuture<T> future) {
        this.future = future;
    }

    public void addCallback(FutureCallback<? super T> callback) {
        // A Handler built from the main looper works even when addCallback is called on a worker
        // thread; each call makes its own handler.
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        Futures.addCallback(future, callback, new Executor() {
            @Override
            public void execute(Runnable command) {
                // The callback is posted to the main queue and runs later, never inline, even when
                // the future has already completed.
                mainThreadHandler.post(command);
            }
        });
    }

    public ListenableFuture<T> getFuture() {
        return future;
    }
}
