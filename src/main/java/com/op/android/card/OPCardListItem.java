package com.op.android.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper class that contains informations about a item in a card list
 */
public class OPCardListItem implements Parcelable {

    private OPBrand mBrand;
    private OPCardType mType;

    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }


    /**
     * Instances come only from the create* factories or from a Parcel.
     */
    private OPCardListItem(final OPBrand brand, final OPCardType paymentType) {
        mBrand = brand;
        mType = paymentType;
    }


    /**
     * isVisible is auto-unboxed, so a null argument throws NullPointerException.
     */
    private OPCardListItem(final OPBrand brand, final OPCardType paymentType, final Boolean isVisible) {
        this(brand, paymentType);
        visible = isVisible;
    }

    /**
     * Get the name of the OPBrand passed from the constructor
     *
     * @param context Context to get the text
     * @return String with name of OPBrand
     */
    public String getName(final Context context) {
        return OPCardUtils.getBrandName(mBrand, context);
    }


    /**
     * Depending of the OPbrand passed from the construktor you get the corresponding icon
     *
     * @param context Context to get the text
     * @return corresponding Icon
     */
    public Drawable getIcon(final Context context) {
        return OPCardUtils.getBrandLogo(mBrand, context);
    }


    /**
     * get PaymentTyp of the passed OPBrand from the construktor
     *
     * @return OPPaymentType of OPBrand in constructor
     */
    public OPCardType getPaymentType() {
        return mType;
    }

    /**
     * get the OPBrand passed to the constructor
     *
     * @return OPBrand
     */
    public OPBrand getBrand() {
        return mBrand;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Enums are written by name(), so reordering constants does not break stored parcels. A
        // null is written as "", which valueOf rejects, so it reads back as null. The order must
        // match readFromParcel: brand, type, visibility.
        dest.writeString(getBrand() == null ? "" : getBrand().name());
        dest.writeString(getPaymentType() == null ? "" : getPaymentType().name());
        dest.writeByte((byte) (visible ? 1 : 0));
    }

    /**
     * Reads in the same order writeToParcel writes. An unknown or empty name becomes null instead
     * of failing.
     */
    public void readFromParcel(final Parcel in) {
        try {
            mBrand = OPBrand.valueOf(in.readString());
        } catch (IllegalArgumentException x) {
            mBrand = null;
        }

        try {
            mType = OPCardType.valueOf(in.readString());
        } catch (IllegalArgumentException x) {
            mType = null;
        }

        // Visibility is one byte, and only 1 means visible.
        visible = in.readByte() == 1;

    }

    public static final Parcelable.Creator<OPCardListItem> CREATOR = new Parcelable.Creator<OPCardListItem>() {

        @Override
        public OPCardListItem createFromParcel(final Parcel in) {
            return new OPCardListItem(in);
        }

        @Override
        public OPCardListItem[] newArray(final int size) {
            return new OPCardListItem[size];
        }
    };

    /**
     * Public so CREATOR can use it. All decoding goes through readFromParcel.
     */
    public OPCardListItem(final Parcel in) {
        readFromParcel(in);
    }


    /**
     * Creates a VISA CardItem
     *
     * @return instance of a VisaOpCardListItem
     */
    public static OPCardListItem createVisaCard() {
        return getCard(OPBrand.VISA);
    }


    /**
     * Creates a American Express CardItem
     *
     * @return instance of a AmericanExpressOpCardListItem
     */
    public static OPCardListItem createAmericanExpress() {
        return getCard(OPBrand.AMERICAN_EXPRESS);
    }


    /**
     * Creates a Master CardItem
     *
     * @return instance of a MasterOpCardListItem
     */
    public static OPCardListItem createMasterCard() {
        return getCard(OPBrand.MASTER_CARD);
    }


    /**
     * Creates a Diners Club CardItem
     *
     * @return instance of a DinersClubOpCardListItem
     */
    public static OPCardListItem createDinersClub() {
        return getCard(OPBrand.DINERS_CLUB);
    }


    /**
     * Creates a Maestro Card CardItem
     *
     * @return instance of a MaestroOpCardListItem
     */
    public static OPCardListItem createMaestro() {
        return getCard(OPBrand.MAESTRO);
    }


    /**
     * Creates a JCB Card CardItem
     *
     * @return instance of a JCBOpCardListItem
     */
    public static OPCardListItem createJcb() {
        return getCard(OPBrand.JCB);
    }


    /**
     * Creates a PostFinanceCard CardItem
     *
     * @return instance of a PostFinanceCardOpCardListItem
     */
    public static OPCardListItem createPostFinance() {
        return getCard(OPBrand.POSTFINANCE);
    }


    /**
     * Creates a MisterCash CardItem
     *
     * @return instance of a MisterCashOpCardListItem
     */
    public static OPCardListItem createBcmc() {
        return getCard(OPBrand.BCMC);
    }

    /**
     * Creates a DDDE CardItem
     *
     * @return instance of a DDDEOpCardListItem
     */
    public static OPCardListItem createDirectdebitsDe() {
        return getCard(OPBrand.DIRECTDEBITS_DE);
    }

    /**
     * Creates a DDAT CardItem
     *
     * @return instance of a DDATOpCardListItem
     */
    public static OPCardListItem createDirectdebitsAt() {
        return getCard(OPBrand.DIRECTDEBITS_AT);
    }

    /**
     * Creates a DDNL CardItem
     *
     * @return instance of a DDNLOpCardListItem
     */
    public static OPCardListItem createDirectdebitsNl() {
        return getCard(OPBrand.DIRECTDEBITS_NL);
    }

    /**
     * Every factory item is visible, with its type derived from the brand: VISA gives CreditCard,
     * DIRECTDEBITS_AT gives DebitCardAT.
     */
    private static OPCardListItem getCard(final OPBrand brand) {
        return new OPCardListItem(brand, OPCardType.getType(brand), true);
    }


    @Override
    public String toString() {
        return "OPCardItem [brand=" + mBrand + ", type=" + mType + ", visible=" + visible + "]";
    }


}
