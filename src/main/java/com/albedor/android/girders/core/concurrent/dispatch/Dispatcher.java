package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Runs work on the threads of an executor and hands back a future of its result.
 */
public class Dispatcher {
    private final ListeningExecutorService executorService;

    public Dispatcher(ExecutorService executorService) {
        this.executorService = MoreExecutors.listeningDecorator(executorService);
    }

    public <T> ListenableFuture<T> execute(Callable<T> callable) {
        return executorService.submit(callable);
    }
}
