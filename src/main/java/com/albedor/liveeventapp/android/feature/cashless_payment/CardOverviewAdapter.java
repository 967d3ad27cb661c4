/*
 * Binds registered cards to expandable list rows. Each row shows the card's name, number, balance,
 * currency, status date and pending amount, the logged-in user's name, and a hidden panel of
 * actions. Tapping the card container toggles the panel and records "OPEN" or "CLOSED" in the
 * panel's tag. getView rebuilds the panel through populateExpandedListItem, which hides it, and
 * then restores its visibility from that tag. The panel's buttons open the transactions, top-up or
 * block screens for that row's card, or they first check reimbursement availability and open the
 * reclaim screen only if that check succeeds.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.GeneralResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

import java.util.List;

public class CardOverviewAdapter extends ArrayAdapter<RegisteredCardModel> {

    /**
     * Display/undisplay list container with actions for selected card.
     */
    private View.OnClickListener cardExpanderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the card_container the listener is attached to, so the panel and the expander
            // icon must be descendants of it for these lookups to find them.
            View expandableListItem = v.findViewById(R.id.extra_actions_container);
            ImageView expanderIcon = (ImageView) v.findViewById(R.id.expander_icon);
            if (expandableListItem.getVisibility() == View.VISIBLE) {
                expandableListItem.setVisibility(View.GONE);
                // The tag records the state so that getView can restore it after
                // populateExpandedListItem collapses the panel on the next bind.
                expandableListItem.setTag("CLOSED");
                expanderIcon.setImageResource(R.drawable.expander_open);
            } else {
                expandableListItem.setVisibility(View.VISIBLE);
                expanderIcon.setImageResource(R.drawable.expander_close);
                expandableListItem.setTag("OPEN");

            }
        }
    };

    public CardOverviewAdapter(Context context, int resource, List<RegisteredCardModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled rows are reused as they are; a new row is inflated without a parent, so the
        // list's layout params are not applied at inflation.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.card_list_item, null);
        }

        // The one shared listener is attached again on every bind, so recycled and new rows behave
        // the same way.
        view.findViewById(R.id.card_container).setOnClickListener(cardExpanderListener);
        final RegisteredCardModel card = getItem(position);
        TextView cardTitle = (TextView) view.findViewById(R.id.card_title);
        TextView cardNumber = (TextView) view.findViewById(R.id.card_item_number);
        TextView cardDateTime = (TextView) view.findViewById(R.id.card_date_time);
        TextView cardAmount = (TextView) view.findViewById(R.id.card_amount);
        TextView cardCurrency = (TextView) view.findViewById(R.id.card_currency);
        TextView cardBlocked = (TextView) view.findViewById(R.id.card_blocked);
        TextView accountHolder = (TextView) view.findViewById(R.id.account_holder);

        View cardPendingContainer = view.findViewById(R.id.card_pending_container);
        TextView cardPendingStatus = (TextView) view.findViewById(R.id.card_pending_status);
        TextView cardPendingCurrency = (TextView) view.findViewById(R.id.card_pending_currency);

        // getInfoForLoggedUser() is dereferenced directly, so rows can only be bound while a user
        // is logged in.
        accountHolder.setText(LeaApp.getInstance().getAccountManager().getInfoForLoggedUser().getUsername());
        cardTitle.setText(card.getCardName());
        cardAmount.setText(String.valueOf(card.getSaldo()));
        cardNumber.setText(PaymentUtils.getCardNumber(card.getId()));
        cardCurrency.setText(card.getCurrency());
        cardDateTime.setText(PaymentUtils.prepareDate(card.getStatusDate()));
        // The pending line appears only for amounts strictly above zero; for example, 0 hides it
        // and 5 shows "5" followed by the card's currency.
        cardPendingContainer.setVisibility(card.getPendingAmount() > 0 ? View.VISIBLE : View.GONE);
        cardPendingStatus.setText(String.valueOf(card.getPendingAmount()));
        cardPendingCurrency.setText(card.getCurrency());

        // The status must be non-null. Any value other than exactly "ACTIVATED" shows the blocked
        // label.
        if (card.getCardStatus().equals("ACTIVATED")) {
            cardBlocked.setVisibility(View.GONE);
        } else {
            cardBlocked.setVisibility(View.VISIBLE);
        }
        View expandedListItem = view.findViewById(R.id.extra_actions_container);
        populateExpandedListItem(card, expandedListItem);

        // A null tag means the panel was never toggled, so it stays in the collapsed state set by
        // populateExpandedListItem.
        String visibilityStatus = (String) expandedListItem.getTag();
        if (visibilityStatus != null) {
            if (visibilityStatus.equals("OPEN")) {
                expandedListItem.setVisibility(View.VISIBLE);
            } else {
                expandedListItem.setVisibility(View.GONE);
            }
        }

        view.setFocusable(false);
        return view;
    }

    private void populateExpandedListItem(final RegisteredCardModel card, View expandedListItem) {
        // The same flag drives the visibility of both the recharge button and the block button
        // below.
        boolean isActive = card.getCardStatus().equals("ACTIVATED");

        Button viewTransactions = (Button) expandedListItem.findViewById(R.id.view_transactions);
        viewTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole card model is passed under "selected-card", so it must be serializable
                // or parcelable as an intent extra.
                Intent intent = new Intent(getContext(), TransactionsActivity.class);
                intent.putExtra("selected-card", card);
                getContext().startActivity(intent);
            }
        });

        Button rechargeCredit = (Button) expandedListItem.findViewById(R.id.recharge_credit);
        rechargeCredit.setTag(PaymentUtils.getCardNumber(card.getId()));
        rechargeCredit.setVisibility(isActive ? View.VISIBLE : View.GONE);
        rechargeCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), TopUpCardActivity.class);
                intent.putExtra("selected-card", card);
                getContext().startActivity(intent);
            }
        });

        Button reclaimCredit = (Button) expandedListItem.findViewById(R.id.reclaim_credit);
        reclaimCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card id goes into the callback because the reclaim screen is opened only
                // later, from inside onSuccess.
                LeaApp.getInstance().getPaymentManager().checkReimbursementAvailability(new CheckReimbursementCallback(card.getId()));
            }
        });

        Button blockCard = (Button) expandedListItem.findViewById(R.id.block_card);
        // Active cards get the block text and a visible button; inactive cards have the button
        // hidden, so the unblock text is set but not shown.
        blockCard.setText(!isActive ? getContext().getString(R.string.card_action_unblock_card) : getContext().getString(R.string.card_action_block));
        blockCard.setVisibility(!isActive ? View.GONE : View.VISIBLE);
        blockCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), BlockCardActivity.class);
                intent.putExtra(BlockCardActivity.INTENT_CARD_ID, card.getId());
                getContext().startActivity(intent);
            }
        });
        // The panel is collapsed on every bind; getView reopens it afterwards when the tag says
        // "OPEN".
        expandedListItem.setVisibility(View.GONE);

    }

    /**
     * Handler for response from service call
     */
    private class CheckReimbursementCallback implements FutureCallback<GeneralResponseModel> {

        private CardIdModel cardIdModel;

        public CheckReimbursementCallback(CardIdModel cardIdModel) {
            this.cardIdModel = cardIdModel;
        }

        @Override
        public void onSuccess(GeneralResponseModel result) {
            Intent intent = new Intent(getContext(), ReclaimCreditActivity.class);
            intent.putExtra("intent-card-id-model", cardIdModel);
            getContext().startActivity(intent);
        }

        @Override
        public void onFailure(Throwable t) {
            // The cast requires the adapter to be built with an Activity context;
            // CashlessPaymentFragment passes getActivity().
            PaymentUtils.showErrorDialog((Activity) getContext(), t.getMessage());
        }
    }
}
