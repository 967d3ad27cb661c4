package com.albedor.liveeventapp.android.feature.cashless_payment.response_collector;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for handling multiple top-up requests.
 * Callback returned by top-up request is handled in this class.
 */
public class MultipleTopUpsHandler {

    private static final String LOG_TAG = MultipleTopUpsHandler.class.getSimpleName();

    private ResponseCollectorFinished responsesFinishedListener;
    private List<TopUpTransactionModel> tasks;
    private int counter;
    private TopUpCardModel lastTopUp;
    private List<AdditionalTransaction> additionalTransactions;

    /**
     * FutureCallback which handles server response for every request.
     * If onSuccess method is called, result of last request is set to variable
     * lastTopUp and additional transactions (optional) are added to list.
     * When request fails, error callback is called on the main listener.
     */
    private FutureCallback<TopUpCardModel> responseHandler = new FutureCallback<TopUpCardModel>() {
        @Override
        public void onSuccess(TopUpCardModel result) {
            lastTopUp = result;
            if (result.getAdditionalTransactions() != null
                    && result.getAdditionalTransactions().size() > 0) {
                additionalTransactions.addAll(result.getAdditionalTransactions());
            }
            Log.d(LOG_TAG, result.getTransactionId() + " / finished -- success");
            updateCounter();
        }

        @Override
        public void onFailure(Throwable t) {
            responsesFinishedListener.onErrorOccurred(t);
            Log.d(LOG_TAG, " / finished -- failure");
            Log.d(LOG_TAG, "TopUp transaction failed", t);
        }
    };

    public MultipleTopUpsHandler(List<TopUpTransactionModel> tasks,
                                 ResponseCollectorFinished responsesFinishedListener) {
        this.tasks = tasks;
        this.responsesFinishedListener = responsesFinishedListener;
    }

    /**
     * Start top up requests
     */
    public void startMultipleRequests() {
        additionalTransactions = new ArrayList<>();
        counter = tasks.size();
        if (counter > 0) {
            runNextTask();
        }
    }

    /**
     * Responsible for keeping track on top up requests. Decrease variable counter when any request
     * finish and when there is no request left sends information to the main listener
     */
    private void updateCounter() {
        if (counter > 1) {
            counter--;
            runNextTask();
        } else {
            responsesFinishedListener.allRequestsFinished(tasks, lastTopUp, additionalTransactions);
        }
    }

    /**
     * Responsible for running top up requests
     */
    private void runNextTask() {
        final TopUpTransactionModel topUpTransactionModel = tasks.get(counter - 1);
        Log.d(LOG_TAG, topUpTransactionModel.getTransactionId() + " / started");
        LeaApp.getInstance().getPaymentManager().topUp(
                topUpTransactionModel.getTransactionId(),
                responseHandler);
    }

}
