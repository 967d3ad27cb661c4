package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerFragment;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the overview of registered cashless payment cards when the user is logged in.
 *
 * @see NavigationDrawerFragment
 */
public class CashlessPaymentFragment extends NavigationDrawerFragment {

    private static final String LOG_TAG = CashlessPaymentFragment.class.getSimpleName();

    private ListView listView;
    private View footerView;
    private List<RegisteredCardModel> cards;
    private CardOverviewAdapter adapter;

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewToBeShown;
        // Failed requests are checked and resent each time the view is created, whether or not a
        // user is logged in.
        FailedTransactionsHandler failedTransactionsHandler = new FailedTransactionsHandler();
        failedTransactionsHandler.checkAndResendRequests();
        if (LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {
            // cards and adapter are only created on this logged-in path. onResumeExceptionSafe
            // uses them only when they were, even if the user has logged in since.
            viewToBeShown = prepareCardOverview();
        } else {
            viewToBeShown = new CashlessLoggedOutComponent(getActivity()).getView();
        }
        return viewToBeShown;
    }

    @Override
    public void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();
        if (LeaApp.getInstance().getAccountManager().isUserLoggedIn() && cards != null) {
            showProgressBar(true);
            // The cards are reloaded on every resume, so changes made on the block, top-up or
            // reclaim screens show up when the user returns.
            LeaApp.getInstance().getPaymentManager().getRegisteredCards(new FutureCallback<RegisteredCardsResponse>() {
                @Override
                public void onSuccess(RegisteredCardsResponse result) {
                    // The list is cleared and refilled in place because the adapter wraps this
                    // exact list instance.
                    cards.clear();
                    cards.addAll(result.getRegisteredCards());
                    // This stores the active-card count that the footer's register button checks
                    // against its limit of 5.
                    saveUnblockedRegisteredCardsCount();
                    adapter.notifyDataSetChanged();
                    showProgressBar(false);
                }

                @Override
                public void onFailure(Throwable t) {
                    PaymentUtils.showErrorDialog(getActivity(), t.getMessage());
                    showProgressBar(false);
                }
            });
        }
    }

    /**
     * Prepares list view and footer
     *
     * @return view which represents list overview
     */
    private View prepareCardOverview() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_view, null);
        listView = (ListView) view.findViewById(R.id.list_view);
        cards = new ArrayList<RegisteredCardModel>();
        adapter = new CardOverviewAdapter(getActivity(), 0, cards);
        listView.setAdapter(adapter);
        listView.addFooterView(getFooterView());
        return view;
    }

    private View getFooterView() {
        // The footer is built once and reused, so its buttons and top-up section are not inflated
        // again; a footer that a former list still holds is built anew for the new list.
        if (footerView == null || footerView.getParent() != null) {
            CardOverviewFooterComponent footerComponent = new CardOverviewFooterComponent(getActivity());
            footerView = footerComponent.getView();
        }
        return footerView;
    }

    /**
     * Filters list of given registered cards and save only number of unblocked cards
     */
    public void saveUnblockedRegisteredCardsCount() {
        int count = 0;
        if (cards != null) {
            for (RegisteredCardModel card : cards) {
                if (card.getCardStatus().equals("ACTIVATED")) {
                    count++;
                }
            }
        }
        LeaApp.getInstance().getPaymentManager().setRegisteredCardsCount(count);
    }
}
