package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

public class OPPayData implements Parcelable{

	private OPCardPrototype card = null;
	private int amount;
	private String orderId = null;
	private String currency = null;
	private OPPayType payType = null;
	private OPPayType initialPayType = null;

	public OPPayData(){

	}

	/**
	 * @return the card
	 */
	public OPCardPrototype getCard() {
		return card;
	}

	/**
	 * @param card the card to set
	 */
	public void setCard(OPCardPrototype card) {
		this.card = card;
	}

	/**
	 * @return the amount
	 */
	public int getAmount() {
		return amount;
	}

	/**
	 * @return the amount as string
	 */
	public String getAmountString() {
		// Plain decimal text with no separators or currency formatting, e.g. 1250 becomes "1250".
		return Integer.toString(amount);
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * @return the order id
	 */
	public String getOrderId() {
		return orderId;
	}

	/**
	 * @param orderId the order id to set
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * @return the currency
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * @param currency the currency to set
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * @return the payment type
	 */
	public OPPayType getPayType() {
		return payType;
	}

	/**
	 * @param payType the payment type to set
	 */
	public void setPayType(OPPayType payType) {
		// The first non-null pay type also becomes initialPayType. Later calls change only
		// payType, so the original type stays available after a switch.
		this.payType = payType;
		if(initialPayType == null){
			initialPayType = payType;
		}
	}
	
	/**
	 * @return the initial payment type
	 */
	public OPPayType getInitialPayType() {
		return initialPayType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Parcelable implementation
	public static final Parcelable.Creator<OPPayData> CREATOR = new Parcelable.Creator<OPPayData>() {
		public OPPayData createFromParcel(Parcel in) {
			return new OPPayData(in);
		}

		public OPPayData[] newArray(int size) {
			return new OPPayData[size];
		}
	};

	public OPPayData(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * The read order must mirror writeToParcel: card, amount, orderId, currency, payType,
	 * initialPayType.
	 */
	public void readFromParcel(Parcel in) {
		card = in.readParcelable(OPCardPrototype.class.getClassLoader());
		setAmount(in.readInt());
		setOrderId(in.readString());
		setCurrency(in.readString());
		try {  
			// A null type is parcelled as "", which valueOf rejects with IllegalArgumentException;
			// this maps it back to null.
			setPayType(OPPayType.valueOf(in.readString()));
		} catch (IllegalArgumentException x) {
			setPayType(null);
		}
		try {  
			// Assigned directly, so the parcelled initial type overrides whatever setPayType just
			// set.
			initialPayType = OPPayType.valueOf(in.readString());
		} catch (IllegalArgumentException x) {
			initialPayType = null;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(card, flags);
		dest.writeInt(getAmount());
		dest.writeString(getOrderId());
		dest.writeString(getCurrency());
		// An enum name cannot carry null, so null is written as "" and decoded back in
		// readFromParcel.
		dest.writeString(getPayType() == null ? "" : getPayType().name());
		dest.writeString(getInitialPayType() == null ? "" : getInitialPayType().name());
	}

	@Override
	public String toString() {
		return "OPPayData [card=" + card + ", amount=" + amount + ", orderId=" + orderId + ", currency=" + currency + ", actionType=" + payType + "]";
	}
}
