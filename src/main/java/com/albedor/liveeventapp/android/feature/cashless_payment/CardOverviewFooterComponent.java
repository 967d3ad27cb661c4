/*
 * Builds the footer under the card list: a register-card button, a scan-card button and a top-up
 * section prepared by TopUpUiCardWrapper. Registration opens only while the payment manager's
 * stored card count is below PaymentManager.CARD_NUMBER_LIMIT; otherwise a long toast explains the
 * limit. That count is the number of ACTIVATED cards, which CashlessPaymentFragment saves after
 * each refresh, so blocked cards do not count against it. Each getView call inflates a new footer
 * and reassigns the button fields.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.card_registration.PaymentCardRegistrationActivity;

/**
 * Class responsible for preparing button for scanning barcode and registering new card.
 */
public class CardOverviewFooterComponent implements CashlessUIComponent {

    private Button registerCardButton;
    private Button scanCardCodeButton;
    private Activity context;

    private View.OnClickListener registerCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The comparison is strict, so when the count equals the limit the toast is shown
            // instead of the registration screen.
            if(LeaApp.getInstance().getPaymentManager().getRegisteredCardsCount()< PaymentManager.CARD_NUMBER_LIMIT) {
                Intent intent = new Intent(context, PaymentCardRegistrationActivity.class);
                context.startActivity(intent);
            }
            else{
                Toast.makeText(context, context.getString(R.string.limit_registered_cards), Toast.LENGTH_LONG ).show();
            }
        }
    };

    private View.OnClickListener scanCardCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ScannerActivity.class);
            // The extra marks the scan as started from the top-up footer. FLAG_ACTIVITY_NO_HISTORY
            // keeps the scanner out of the back stack once the user leaves it.
            intent.putExtra("intent-reason", "origin-top-up");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }
    };

    /**
     * The context must be an Activity, because the listeners start activities and show toasts from
     * it.
     */
    public CardOverviewFooterComponent(Activity context) {
        this.context = context;
    }

    @Override
    public View getView() {
        LinearLayout container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cashless_overview_footer, null);
        registerCardButton = ((Button)container.findViewById(R.id.register_card));
        registerCardButton.setOnClickListener(registerCardListener);
        scanCardCodeButton = ((Button)container.findViewById(R.id.scan_card));
        scanCardCodeButton.setOnClickListener(scanCardCodeListener);

        TopUpUiCardWrapper topUpUiCardWrapper = new TopUpUiCardWrapper(context);
        // The inflated layout must contain top_up_container, which the wrapper fills in.
        topUpUiCardWrapper.prepareView(container.findViewById(R.id.top_up_container));
        return container;
    }
}
