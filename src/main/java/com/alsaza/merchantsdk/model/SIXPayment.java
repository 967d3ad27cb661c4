package com.alsaza.merchantsdk.model;

import com.alsaza.common.SIXAmount;

import java.math.BigDecimal;

/**
 * One payment for SIXAppSwitch.beginPayment: the merchant's order id, the price, how long the
 * payment app waits for the user and how long it shows the receipt (seconds).
 */
public class SIXPayment {
	private static final int MAX_INTEGER_DIGITS = 15;
	private static final int MAX_DECIMALS = 2;

	private final String merchantOrderId;
	private final SIXAmount price;
	private final int userTimeout;
	private final int showReceiptTime;

	public SIXPayment(String merchantOrderId, SIXAmount price, int userTimeout, int showReceiptTime) {
		this.merchantOrderId = merchantOrderId;
		this.price = price;
		this.userTimeout = userTimeout;
		this.showReceiptTime = showReceiptTime;
	}

	public String getMerchantOrderId() {
		return merchantOrderId;
	}

	public SIXAmount getPrice() {
		return price;
	}

	public int getUserTimeout() {
		return userTimeout;
	}

	public int getShowReceiptTime() {
		return showReceiptTime;
	}

	/**
	 * "15:2": at most 15 integer digits and 2 decimals. A missing amount is out of range.
	 */
	public boolean isAmountWithinRange() {
		BigDecimal value = price == null ? null : price.getMonetaryValue();
		if (value == null) {
			return false;
		}
		BigDecimal plain = value.stripTrailingZeros();
		return plain.scale() <= MAX_DECIMALS && plain.precision() - plain.scale() <= MAX_INTEGER_DIGITS;
	}
}
