/*
 * Persists failed status reports so they can be resent later. Each kind, FailedPaymitModel or
 * FailedKpsModel, is kept as a Gson JSON array under its own shared-preferences key. Adding or
 * removing reads the whole array for the entry's kind, changes it in memory and writes it all
 * back. keyOf and typeOf pick the key and list type from the entry's runtime class, and anything
 * that is not a FailedKpsModel goes to the Paymit list.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.storage.SharedPreferencesStorage;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedKpsModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedPaymitModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedTransactionModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the failed status changes in the app's shared preferences, one JSON list per payment kind,
 * so they survive restarts. Every call reads the stored lists again.
 */
public class FailedTransactionsStorage {

    private static final String KEY_PAYMIT = "failed-paymit-transactions";
    private static final String KEY_KPS = "failed-kps-transactions";
    /**
     * The TypeToken keeps the generic element type, so Gson builds FailedPaymitModel or
     * FailedKpsModel objects rather than plain maps.
     */
    private static final Type PAYMIT_LIST_TYPE = new TypeToken<List<FailedPaymitModel>>() {}.getType();
    private static final Type KPS_LIST_TYPE = new TypeToken<List<FailedKpsModel>>() {}.getType();

    private Gson gson = new Gson();

    public List<FailedTransactionModel> readFailedTransactions() {
        List<FailedTransactionModel> failedTransactions = new ArrayList<>();
        // Paymit entries come first, then KPS entries, each group in stored order.
        failedTransactions.addAll(this.<FailedPaymitModel>read(KEY_PAYMIT, PAYMIT_LIST_TYPE));
        failedTransactions.addAll(this.<FailedKpsModel>read(KEY_KPS, KPS_LIST_TYPE));
        return failedTransactions;
    }

    public void addFailedTransaction(FailedTransactionModel failedTransaction) {
        String key = keyOf(failedTransaction);
        // Duplicates are not checked: adding the same id twice stores two entries.
        List<FailedTransactionModel> stored = read(key, typeOf(failedTransaction));
        stored.add(failedTransaction);
        // Writing with the kind's list type serializes each element by its subclass fields.
        storage().storeString(key, gson.toJson(stored, typeOf(failedTransaction)));
    }

    /**
     * Removes the stored entries of the same kind with the same transaction id.
     */
    public void removeFailedTransaction(FailedTransactionModel failedTransaction) {
        String key = keyOf(failedTransaction);
        List<FailedTransactionModel> stored = read(key, typeOf(failedTransaction));
        // Iterator.remove drops entries during the walk; every match goes, so two stored entries
        // with id "t1" both disappear.
        Iterator<FailedTransactionModel> iterator = stored.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getTransactionId().equals(failedTransaction.getTransactionId())) {
                iterator.remove();
            }
        }
        // The list is written back even when nothing matched.
        storage().storeString(key, gson.toJson(stored, typeOf(failedTransaction)));
    }

    /**
     * Without a stored string the result is a new empty list; otherwise Gson parses the string as
     * listType, and the caller must choose a T that matches it.
     */
    private <T extends FailedTransactionModel> List<T> read(String key, Type listType) {
        String json = storage().readString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, listType);
    }

    /**
     * Any entry that is not a FailedKpsModel, including a bare FailedTransactionModel, is filed
     * under the Paymit key.
     */
    private String keyOf(FailedTransactionModel failedTransaction) {
        return failedTransaction instanceof FailedKpsModel ? KEY_KPS : KEY_PAYMIT;
    }

    private Type typeOf(FailedTransactionModel failedTransaction) {
        return failedTransaction instanceof FailedKpsModel ? KPS_LIST_TYPE : PAYMIT_LIST_TYPE;
    }

    /**
     * Looked up through the app singleton on every call; no reference is kept.
     */
    private SharedPreferencesStorage storage() {
        return LeaApp.getInstance().getSharedPreferencesStorage();
    }
}
