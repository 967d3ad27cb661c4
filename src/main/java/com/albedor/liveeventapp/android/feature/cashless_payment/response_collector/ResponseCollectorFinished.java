package com.albedor.liveeventapp.android.feature.cashless_payment.response_collector;

import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.List;

/**
 * Told by MultipleTopUpsHandler when all its top-ups are done, or when one of them failed.
 */
public interface ResponseCollectorFinished {

    void allRequestsFinished(List<TopUpTransactionModel> topUpTransactions, TopUpCardModel lastToppedUpCard,
                             List<AdditionalTransaction> additionalTransactions);

    void onErrorOccurred(Throwable throwable);
}
