/*
 * An ArrayAdapter over the given list that builds each row from the payment_list_item layout,
 * filling its title and subtitle views.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.List;

/**
 * Lists the transactions that wait to be topped up: amount with currency, and the transaction id.
 */
public class FailedTransactionsAdapter extends ArrayAdapter<TopUpTransactionModel> {

    public FailedTransactionsAdapter(Context context, List<TopUpTransactionModel> transactions) {
        // The layout resource is 0 because getView inflates its own layout instead of using the
        // adapter's default.
        super(context, 0, transactions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused and only its texts are replaced; a new row is inflated against
        // the parent without being attached to it.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.payment_list_item, parent, false);
        }
        TopUpTransactionModel transaction = getItem(position);
        ((TextView) view.findViewById(R.id.item_title)).setText(transaction.getAmount() + " " + transaction.getCurrency());
        ((TextView) view.findViewById(R.id.item_subtitle)).setText(transaction.getTransactionId());
        return view;
    }
}
