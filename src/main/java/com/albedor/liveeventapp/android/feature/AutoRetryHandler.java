package com.albedor.liveeventapp.android.feature;

import android.os.Handler;
import android.os.Looper;

import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsHandler;

/**
 * Resends the stored failed transaction status changes now, and again every few minutes while the
 * app runs. Starting it again restarts the one schedule rather than adding another.
 */
public class AutoRetryHandler {

    private static final long RETRY_INTERVAL_MILLIS = 5 * 60 * 1000;

    private static Handler handler;

    private static final Runnable RETRY = new Runnable() {
        @Override
        public void run() {
            new FailedTransactionsHandler().checkAndResendRequests();
            handler.postDelayed(this, RETRY_INTERVAL_MILLIS);
        }
    };

    public void startAutoRetry() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(RETRY);
        RETRY.run();
    }
}
