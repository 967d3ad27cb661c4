package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.view.View;

/**
 * A part of the cashless payment screens that builds its own view.
 */
public interface CashlessUIComponent {

    View getView();
}
