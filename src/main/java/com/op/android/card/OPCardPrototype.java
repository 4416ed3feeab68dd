package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.op.android.utils.OPConstants;

/**
 * A class describing a card. It also contains the data specific to a payment of a given payment type.
 */
public class OPCardPrototype implements Parcelable {

    private static final String TAG = OPCardPrototype.class.getName();
    private static final boolean DEBUG = false;

    /**
     * setBrand and readFromParcel keep this field. getPaymentType ignores it and always derives
     * the type from mBrand.
     */
    private OPCardType mPaymentType;
    private String mAlias;
    private OPBrand mBrand;
    private String mCardNumber;
    private String mCardHolder;
    private String mCVC;
    private String mExpiryDate;
    private String mBlz;
    private String mAddress;
    private String mZip;
    private String mCity;

    /**
     * @return the bank identification number.
     */
    public String getBlz() {
        return mBlz;
    }

    /**
     * Set the bank identification number, also known as BLZ.
     */
    public void setBlz(final String blz) {
        mBlz = blz;
    }

    /**
     * @return the billing address.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Set the billing address.
     */
    public void setAddress(final String address) {
        mAddress = address;
    }

    /**
     * @return the billing ZIP code.
     */
    public String getZip() {
        return mZip;
    }

    /**
     * Set the billing ZIP code.
     */
    public void setZip(final String zip) {
        mZip = zip;
    }

    /**
     * @return the billing city.
     */
    public String getCity() {
        return mCity;
    }

    /**
     * Set the billing city.
     */
    public void setCity(final String city) {
        mCity = city;
    }

    public OPCardPrototype() {
    }

    public static final Parcelable.Creator<OPCardPrototype> CREATOR = new Parcelable.Creator<OPCardPrototype>() {

        @Override
        public OPCardPrototype createFromParcel(final Parcel in) {
            return new OPCardPrototype(in);
        }

        @Override
        public OPCardPrototype[] newArray(final int size) {
            return new OPCardPrototype[size];
        }
    };

    public OPCardPrototype(final Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * the reference alias
     */
    public String getAlias() {
        return mAlias;
    }

    /**
     * the chosen brand
     *
     * @see OPBrand
     */
    public OPBrand getBrand() {
        return mBrand;
    }

    /**
     * the card holder name
     */
    public String getCardHolder() {
        return mCardHolder;
    }

    /**
     * the card number
     */
    public String getCardNumber() {
        return mCardNumber;
    }

    /**
     * Catenates card number and bank id number (if available) with {@link OPConstants#BLZ_SEPARATOR}
     *
     * @return a catenated String containing card number and BLZ separated with {@link OPConstants#BLZ_SEPARATOR}
     */
    public String getCatenatedCardNumber() {
        // With card "123" and BLZ "456" this gives "123", then BLZ_SEPARATOR, then "456". A null
        // or empty BLZ returns the card number alone, which may be null.
        return (getBlz() != null && getBlz().length() > 0) ? getCardNumber()
                + OPConstants.BLZ_SEPARATOR + getBlz() : getCardNumber();
    }

    /**
     * the CVC. Because of the heterogeneity of the provided brands CVC length can vary.
     */
    public String getCVC() {
        return mCVC;
    }

    /**
     * the expiry date of the card.
     */
    public String getExpiryDate() {
        return mExpiryDate;
    }

    /**
     * the {@link OPCardType}, derived from the brand
     */
    public OPCardType getPaymentType() {
        // Derived on each call, so it always matches the current brand, including after
        // readFromParcel.
        return OPCardType.getType(mBrand);
    }

    /**
     * The read order must mirror writeToParcel exactly: brand, number, holder, alias, CVC, expiry,
     * type, BLZ, address, ZIP, city.
     */
    public void readFromParcel(final Parcel in) {
        try {
            // A null brand was written as "". valueOf rejects it with IllegalArgumentException,
            // which maps it back to null.
            mBrand = OPBrand.valueOf(in.readString());
        } catch (IllegalArgumentException x) {

            x.printStackTrace();

            mBrand = null;
        }

        // These setters skip null and empty values, so a field written as null stays unset.
        setCardNumber(in.readString());
        setCardHolder(in.readString());
        setAlias(in.readString());
        setCVC(in.readString());
        setExpiryDate(in.readString());

        try {
            mPaymentType = OPCardType.valueOf(in.readString());
        } catch (IllegalArgumentException x) {
            x.printStackTrace();
            mPaymentType = null;
        }

        // These setters assign directly, so null values are kept as read.
        setBlz(in.readString());
        setAddress(in.readString());
        setZip(in.readString());
        setCity(in.readString());
    }

    @Override
    public String toString() {
        return "OPCardPrototype [mPaymentType=" + mPaymentType + ", mAlias=" + mAlias + ", mBrand=" + mBrand
                + ", mCardNumber=" + mCardNumber + ", mCardHolder=" + mCardHolder + ", mCVC=" + mCVC
                + ", mExpiryDate=" + mExpiryDate + ", mBlz=" + mBlz + ", mAddress=" + mAddress + ", mZip=" + mZip
                + ", mCity=" + mCity + "]";
    }

    /**
     * Set the Alias of the Card you are using for Payments. Null or empty values are ignored.
     *
     * @param alias String which is an Alias for the Card
     */
    public void setAlias(final String alias) {
        // Because null and "" are ignored, an alias once set cannot be cleared through this
        // setter. The card holder, number, CVC and expiry setters behave the same way.
        if (null != alias && !alias.equals("")) {
            mAlias = alias;
        }
    }

    /**
     * Set the Brand of the Card that the user will use. It contains enum OPBrand that descrips all possible Brands <br>
     * Following brand can be handle with the library: <br>
     * - OPBrand.AMERICAN_EXPRESS <br>
     * - OPBrand.VISA <br>
     * - OPBrand.DINERS_CLUB <br>
     * - OPBrand.BCMC <br>
     * - OPBrand.JCB <br>
     * - OPBrand.MASTER_CARD <br>
     * - OPBrand.MAESTRO <br>
     * - OPBrand.POSTFINANCE <br>
     * - OPBrand.DIRECTDEBITS_DE <br>
     * - OPBrand.DIRECTDEBITS_AT <br>
     * - OPBrand.DIRECTDEBITS_NL <br>
     * <br>
     *
     * @param mBrand Brand as OPBrand type.
     */
    public void setBrand(final OPBrand mBrand) {
        this.mBrand = mBrand;
        // Keeps the stored type in step with the brand. A null brand sets the type to null, and
        // getType logs an error.
        this.mPaymentType = OPCardType.getType(mBrand);
    }

    /**
     * Accepts display names as OPBrand.toBrand parses them, e.g. "american+express". Returns false
     * and leaves the brand unchanged when nothing matches.
     */
    public boolean setBrand(final String brand) {
        final OPBrand b = OPBrand.toBrand(brand);
        if (null != b) {
            setBrand(b);
            return true;
        }

        return false;
    }

    /**
     * Set the Holder Name of the Card you are using for Payments. Null or empty values are ignored.
     *
     * @param cardHolder String which is the Card Holder Name
     */
    public void setCardHolder(final String cardHolder) {
        if (null != cardHolder && !cardHolder.equals("")) {
            mCardHolder = cardHolder;
        }
    }

    /**
     * Set the Card Number. Null or empty values are ignored.
     *
     * @param cardNumber String with the Card Number
     */
    public void setCardNumber(final String cardNumber) {
        if (null != cardNumber && !cardNumber.equals("")) {
            mCardNumber = cardNumber;
        }
    }

    /**
     * Set the CVC, the Card Verification Code. Null or empty values are ignored.
     *
     * @param cvc String with the Card Verification Code
     */
    public void setCVC(final String cvc) {
        if (null != cvc && !cvc.equals("")) {
            mCVC = cvc;
        }
    }

    /**
     * Set the expiry date of the Card you are using for Payments. Null or empty values are ignored.
     *
     * @param expiryDate String with the Card expiry date
     */
    public void setExpiryDate(final String expiryDate) {
        if (null != expiryDate && !expiryDate.equals("")) {
            mExpiryDate = expiryDate;
        }
    }

    public void writeToParcel(final Parcel dest, final int flags) {
        // Brand and type are written as enum names. The other fields are written as raw strings
        // that may be null.
        dest.writeString(getBrand() == null ? "" : getBrand().name());
        dest.writeString(getCardNumber());
        dest.writeString(getCardHolder());
        dest.writeString(getAlias());
        dest.writeString(getCVC());
        dest.writeString(getExpiryDate());
        // Writes the type derived from the brand, not the stored mPaymentType.
        dest.writeString(getPaymentType() == null ? "" : getPaymentType().name());
        dest.writeString(getBlz());
        dest.writeString(getAddress());
        dest.writeString(getZip());
        dest.writeString(getCity());
    }
}
