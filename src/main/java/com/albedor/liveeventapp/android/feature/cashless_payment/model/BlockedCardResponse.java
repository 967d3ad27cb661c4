/*
 * Adds no fields, so only the general result and message are read.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class BlockedCardResponse extends GeneralResponseModel {
}
