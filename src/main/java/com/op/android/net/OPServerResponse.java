/*
 * Carries the outcome of a payment server call between Android components: status and error
 * action, pay type and brand, card alias details, payment and order fields, numeric status and
 * error codes, and an address. Constructors set only the status, pay type, HTML answer or card
 * details, and the other fields arrive through setters. writeToParcel and readFromParcel move
 * every field through a Parcel by position, so both must list the fields in the same order and
 * with the same types. Enum fields travel as their names, with an empty string written for null.
 */
package com.op.android.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.op.android.card.OPBrand;
import com.op.android.card.OPPayType;

public class OPServerResponse implements Parcelable {

	private String htmlAnswer;

	private OPPayType actionType;
	private OPBrand brand;
	private OPActionStatus status; 
	private OPErrorAction errorStatus; 
	private String alias;
	private String maskedCard;
	private String cardHolder;
	private String expireDate;

	private String payId;
	private String amount;
	private String orderId;
	private String currency;
	private String pm;
	/**
	 * These int codes start at 0 and stay 0 when never set, so after a parcel round trip an unset
	 * code cannot be told apart from an explicit 0.
	 */
	private int statusId;
	private int ncStatusId;
	private int ncErrorId;
	private String ncErrorPlusId;
	private int ncErrorCn;
	private int ncErrorCardNo;
	private int ncErrorCvc;
	private int ncErrorEd;
	private String acceptance;
	private String address;
	private String city;
	private String zip;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	/**
	 * @return the ncErrorCn
	 */
	public int getNcErrorCn() {
		return ncErrorCn;
	}

	/**
	 * @param ncErrorCn the ncErrorCn to set
	 */
	public void setNcErrorCn(int ncErrorCn) {
		this.ncErrorCn = ncErrorCn;
	}

	/**
	 * @return the ncErrorCardNo
	 */
	public int getNcErrorCardNo() {
		return ncErrorCardNo;
	}

	/**
	 * @param ncErrorCardNo the ncErrorCardNo to set
	 */
	public void setNcErrorCardNo(int ncErrorCardNo) {
		this.ncErrorCardNo = ncErrorCardNo;
	}

	/**
	 * @return the ncErrorCvc
	 */
	public int getNcErrorCvc() {
		return ncErrorCvc;
	}

	/**
	 * @param ncErrorCvc the ncErrorCvc to set
	 */
	public void setNcErrorCvc(int ncErrorCvc) {
		this.ncErrorCvc = ncErrorCvc;
	}

	/**
	 * @return the ncErrorEd
	 */
	public int getNcErrorEd() {
		return ncErrorEd;
	}

	/**
	 * @param ncErrorEd the ncErrorEd to set
	 */
	public void setNcErrorEd(int ncErrorEd) {
		this.ncErrorEd = ncErrorEd;
	}

	public OPErrorAction getErrorStatus() {
		return errorStatus;
	}

	public int getStatusId() {
		return statusId;
	}

	/**
	 * @return the acceptance
	 */
	public String getAcceptance() {
		return acceptance;
	}

	/**
	 * @param acceptance the acceptance to set
	 */
	public void setAcceptance(String acceptance) {
		this.acceptance = acceptance;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}

	public int getNcStatusId() {
		return ncStatusId;
	}

	public void setNcStatusId(int ncStatusId) {
		this.ncStatusId = ncStatusId;
	}

	public int getNcErrorId() {
		return ncErrorId;
	}

	public void setNcErrorId(int ncErrorId) {
		this.ncErrorId = ncErrorId;
	}

	/**
	 * @return the ncErrorPlusId
	 */
	public String getNcErrorPlusId() {
		return ncErrorPlusId;
	}

	/**
	 * @param ncErrorPlusId the ncErrorPlusId to set
	 */
	public void setNcErrorPlusId(String ncErrorPlusId) {
		this.ncErrorPlusId = ncErrorPlusId;
	}

	public void setErrorStatus(OPErrorAction errorStatus) {
		this.errorStatus = errorStatus;
	}

	public String getPayId() {
		return payId;
	}

	public void setPayId(String payId) {
		this.payId = payId;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getPm() {
		return pm;
	}

	public void setPm(String pm) {
		this.pm = pm;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getHtmlAnswer() {
		return htmlAnswer;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public void setHtmlAnswer(String htmlAnswer) {
		this.htmlAnswer = htmlAnswer;
	}

	/**
	 * Required by Parcelable. createFromParcel delegates to the Parcel constructor, and newArray
	 * returns an array of nulls of the requested size.
	 */
	public static final Parcelable.Creator<OPServerResponse> CREATOR = new Parcelable.Creator<OPServerResponse>() {
		public OPServerResponse createFromParcel(Parcel in) {
			return new OPServerResponse(in);
		}

		public OPServerResponse[] newArray(int size) {
			return new OPServerResponse[size];
		}
	};

	public OPServerResponse() {
	}

	public OPServerResponse(OPActionStatus status) {
		this.status = status;
	}

	/**
	 * The constructors chain. This one calls the status-only constructor, and both the HTML
	 * constructor and the card-details constructor start here, so status and pay type are set
	 * before their own fields.
	 */
	public OPServerResponse(OPActionStatus status, OPPayType actionType) {
		this(status);
		this.actionType = actionType;
	}

	public OPServerResponse(OPActionStatus status, OPPayType actionType, String htmlAnswer) {
		this(status, actionType);
		this.htmlAnswer = htmlAnswer;
	}

	public OPServerResponse(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Used for card alias results. Payment, order and error fields stay null or 0 until their
	 * setters run.
	 */
	public OPServerResponse(
			OPActionStatus status,
			OPPayType actionType,
			String alias,
			OPBrand brand,
			String maskedCard,
			String cardHolder,
			String expireDate) {
		this(status, actionType);
		this.alias = alias;
		this.brand = brand;
		this.maskedCard = maskedCard;
		this.cardHolder = cardHolder;
		this.expireDate = expireDate;
	}

	/**
	 * 0 means the parcel holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public OPPayType getActionType() {
		return actionType;
	}

	public String getAlias() {
		return alias;
	}

	public OPBrand getBrand() {
		return brand;
	}

	public OPActionStatus getStatus() {
		return status;
	}

	public String getMaskedCard() {
		return maskedCard;
	}

	/**
	 * Reads fields by position, in exactly the order writeToParcel writes them. Moving, adding or
	 * removing one read without the matching write shifts every later value, for example reading
	 * an int where a string was written.
	 */
	public void readFromParcel(Parcel in) {
		try {
			// writeToParcel stores a null pay type as an empty string. valueOf then throws
			// IllegalArgumentException, which is caught so the field comes back as null. Any name
			// that matches no constant also becomes null.
			setActionType(OPPayType.valueOf(in.readString()));
		} catch (IllegalArgumentException x) {
			setActionType(null);
		}
		setAlias(in.readString());
		try {
			// Brand, status and error action follow the same empty-string-to-null rule. These
			// three assign their fields directly instead of calling setters.
			brand = OPBrand.valueOf(in.readString());
		} catch (IllegalArgumentException x) {
			brand = null;
		}
		setMaskedCard(in.readString());
		setCardHolder(in.readString());
		try {
			status = OPActionStatus.valueOf(in.readString());
		} catch (IllegalArgumentException x) {
			status = null;
		}
		
		try {
			errorStatus = OPErrorAction.valueOf(in.readString());
		} catch (IllegalArgumentException x) {
			errorStatus = null;
		}

		setExpireDate(in.readString());
		setHtmlAnswer(in.readString());
		setPayId(in.readString());
		setAmount(in.readString());
		setPm(in.readString());
		setOrderId(in.readString());
		setCurrency(in.readString());
		// Ints are interleaved with strings here just as in writeToParcel. A readInt at a slot
		// that holds a string would misread every field after it.
		setStatusId(in.readInt());
		setNcStatusId(in.readInt());
		setNcErrorId(in.readInt());
		setNcErrorPlusId(in.readString());
		setAcceptance(in.readString());
		setNcErrorCn(in.readInt());
		setNcErrorCardNo(in.readInt());
		setNcErrorCvc(in.readInt());
		setNcErrorEd(in.readInt());
		setAddress(in.readString());
		setCity(in.readString());
		setZip(in.readString());
	}

	public void setActionType(OPPayType actionType) {
		this.actionType = actionType;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setBrand(OPBrand brand) {
		this.brand = brand;
	}

	public void setStatus(OPActionStatus status) {
		this.status = status;
	}

	public void setMaskedCard(String maskedCard) {
		this.maskedCard = maskedCard;
	}

	/**
	 * flags is ignored and every field is written. Strings may be written as null, and readString
	 * returns them as null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Enums are written by name, or as an empty string when null, so the valueOf calls in
		// readFromParcel are never handed a null name.
		dest.writeString(getActionType() == null ? "" : getActionType().name());
		dest.writeString(getAlias());
		dest.writeString(getBrand() == null ? "" : getBrand().name());
		dest.writeString(getMaskedCard());
		dest.writeString(getCardHolder());
		dest.writeString(getStatus() == null ? "" : getStatus().name());
		dest.writeString(getErrorStatus() == null ? "" : getErrorStatus().name());
		dest.writeString(getExpireDate());
		dest.writeString(getHtmlAnswer());
		dest.writeString(getPayId());
		dest.writeString(getAmount());
		dest.writeString(getPm());
		dest.writeString(getOrderId());
		dest.writeString(getCurrency());
		// The int fields go out with writeInt at the same positions where readFromParcel calls
		// readInt.
		dest.writeInt(getStatusId());
		dest.writeInt(getNcStatusId());
		dest.writeInt(getNcErrorId());
		dest.writeString(getNcErrorPlusId());
		dest.writeString(getAcceptance());
		dest.writeInt(getNcErrorCn());
		dest.writeInt(getNcErrorCardNo());
		dest.writeInt(getNcErrorCvc());
		dest.writeInt(getNcErrorEd());
		dest.writeString(getAddress());
		dest.writeString(getCity());
		dest.writeString(getZip());
	}
}
