package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Type of payment
 */
public enum OPPayType {

	/**
	 * New payment
	 */
	NewPayment, 
	/**
	 * New payment, save alias for saved card
	 */
	NewPaymentWithSaveAlias,
	/**
	 * Payment with saved alias
	 */
	PaymentWithAlias, 
	/**
	 * New alias without payment
	 */
	NewAlias;

	static final Parcelable.Creator<OPPayType> CREATOR = new Parcelable.Creator<OPPayType>() {
		@Override
		public OPPayType createFromParcel(Parcel source) {
			// Decodes by ordinal, so reordering the constants changes the meaning of values
			// already parcelled. An out-of-range int throws ArrayIndexOutOfBoundsException.
			return OPPayType.values()[source.readInt()];
		}
		@Override
		public OPPayType[] newArray(int size) {
			return new OPPayType[size];
		}
	};

	/*
	 *  Returns the pay type with the given ordinal
	 */
	public static OPPayType convert(int value) {
		// Ordinal lookup; any value outside 0..3 throws ArrayIndexOutOfBoundsException.
		return OPPayType.class.getEnumConstants()[value];
	}

	int describeContents() {
		return 0;
	}

	void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ordinal());
	}
}
