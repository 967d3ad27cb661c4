/*
 * Pairs a BigDecimal amount with a currency code and lets the pair cross process boundaries as a
 * Parcelable. The Parcel constructor reads the fields in the same order that writeToParcel writes
 * them: the amount first as a serializable, then the code string.
 */
package com.alsaza.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class SIXAmount implements Parcelable {
	private BigDecimal monetaryValue;
	private String currencyCode;

	public SIXAmount(BigDecimal monetaryValue, String currencyCode) {
		super();
		this.monetaryValue = monetaryValue;
		this.currencyCode = currencyCode;
	}
	
	public BigDecimal getMonetaryValue() {
		return monetaryValue;
	}

	/**
	 * Falls back to 0 when no amount was given, so a null amount reaches the payment Intent as 0.0
	 * rather than failing.
	 */
	public double getMonetaryDouble() {
		double amount = 0;
		if (monetaryValue != null) {
			amount = monetaryValue.doubleValue();
		}
		return amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(monetaryValue);
		dest.writeString(currencyCode);
	}
	
    protected SIXAmount(Parcel in) {
        this.monetaryValue = (BigDecimal) in.readSerializable();
        this.currencyCode = in.readString();
    }
    
    public static final Parcelable.Creator<SIXAmount> CREATOR = new Parcelable.Creator<SIXAmount>() {
        public SIXAmount createFromParcel(Parcel source) {
            return new SIXAmount(source); 
        }

        public SIXAmount[] newArray(int size) {
            return new SIXAmount[size];
        }
    };
	
}
