/*
 * Shows a confirmation screen for blocking one card, whose CardIdModel arrives as the CARD_ID
 * intent extra. onCreateExceptionSafe reads that extra, connects the buttons and gives the confirm
 * button the disabled text color. Checking the agreement box enables that button and switches its
 * color. Confirming sends the block request through the payment manager, which answers through a
 * FutureCallback: success shows the returned result as a toast and closes the screen, while
 * failure shows an error dialog and leaves the screen open. Cancel just closes the screen.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.BlockedCardResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;

/**
 * Activity for displaying informations and buttons which represents block card action.
 *
 * @see ToolbarActivity
 */

public class BlockCardActivity extends ToolbarActivity {

    /**
     * Extra key for the CardIdModel of the card to block; the card list puts card.getId() here,
     * and onCreateExceptionSafe casts the value back to CardIdModel.
     */
    public static final String INTENT_CARD_ID = "CARD_ID";
    private CheckBox agreeCheckbox;
    private Button confirmButton;
    private Button cancelButton;
    private CardIdModel cardIdModel;
    /**
     * Both colors are resolved once in onCreateExceptionSafe and read by the checkbox listener, so
     * they must be set before the box can change.
     */
    private int disabledColor;
    private int enabledColor;

    /**
     * Finish Activity
     */
    private View.OnClickListener finishActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Block card and finish Activity if block card was successful.
     */
    private View.OnClickListener blockCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LeaApp.getInstance().getPaymentManager().blockCard(cardIdModel, new FutureCallback<BlockedCardResponse>() {
                @Override
                public void onSuccess(BlockedCardResponse result) {
                    // The toast text is whatever result string the block response carries.
                    Toast.makeText(BlockCardActivity.this, result.getResult(), Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onFailure(Throwable t) {
                    // The activity stays open after a failure, so the user can tap confirm again.
                    PaymentUtils.showErrorDialog(BlockCardActivity.this, t.getMessage());
                }
            });
        }
    };

    private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Whether the button is enabled follows the checkbox directly, so the block request
            // can only be sent while the box is checked.
            confirmButton.setEnabled(isChecked);
            confirmButton.setTextColor(isChecked ? enabledColor : disabledColor);
        }
    };

    @Override
    protected void setupContentView() {
        setContentView(R.layout.block_card);
    }

    /**
     * Initialize activities views based on given intent extras
     */
    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        // The activity must be started with extras; if getExtras() returns null this line throws,
        // and a value of another type fails the cast.
        cardIdModel = (CardIdModel) getIntent().getExtras().get(INTENT_CARD_ID);
        enabledColor = getResources().getColor(R.color.introButtonTextColor);
        disabledColor = getResources().getColor(R.color.hint_foreground_material_dark);
        setTitle(getString(R.string.card_action_block));
        confirmButton = (Button) findViewById(R.id.confirm_block);
        confirmButton.setOnClickListener(blockCardListener);
        // Only the color is set here; the enabled state comes from the layout until the checkbox
        // first changes.
        confirmButton.setTextColor(disabledColor);
        cancelButton = (Button) findViewById(R.id.cancel_block);
        cancelButton.setOnClickListener(finishActivityListener);
        agreeCheckbox = (CheckBox) findViewById(R.id.confirm_block_checkbox);
        agreeCheckbox.setOnCheckedChangeListener(checkboxListener);
    }
}
