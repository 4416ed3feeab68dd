package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * <p>
 * Enum containing payment types
 */
public enum OPCardType implements Parcelable {

    /**
     * Credit Card
     */
    CreditCard {
        @Override
        public String toString() {
            return "Credit Card";
        }
    },
    /**
     * Direct Debits DE
     */
    DebitCardDE {
        @Override
        public String toString() {
            return "Direct Debits DE";
        }
    },
    /**
     * Direct Debits AT
     */
    DebitCardAT {
        @Override
        public String toString() {
            return "Direct Debits AT";
        }
    },
    /**
     * Direct Debits NL
     */
    DebitCardNL {
        @Override
        public String toString() {
            return "Direct Debits NL";
        }
    };


    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OPCardType> CREATOR = new Parcelable.Creator<OPCardType>() {
        public OPCardType createFromParcel(final Parcel source) {
            // Decodes by ordinal, so the order of the constants is part of the parcel format.
            // OPCardListItem and OPCardPrototype write names instead.
            return OPCardType.values()[source.readInt()];
        }

        public OPCardType[] newArray(final int size) {
            return new OPCardType[size];
        }
    };

    /**
     * Maps an ordinal to its constant: 0 gives CreditCard, 3 gives DebitCardNL. Values outside 0
     * to 3 throw ArrayIndexOutOfBoundsException.
     */
    public static OPCardType convert(final int value) {
        return OPCardType.class.getEnumConstants()[value];
    }

    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(ordinal());
    }

    /**
     * Returns the corresponding OPCardType to the {@link OPBrand}, if brand is not handled null will be returned
     *
     * @param brand to that we need the corresponding paymentType
     * @return corresponding PaymentType or null if brand is not handled
     */
    public static OPCardType getType(final OPBrand brand) {
        // The switch below would throw NullPointerException on null, so a null brand is logged and
        // returns null instead.
        if (brand == null) {
            Log.e(OPCardType.class.getName(), String.format(
                    "For Current brand value (%s) is not set payment type", brand));
            return null;
        }
        switch (brand) {
            // All card brands, including BCMC and POSTFINANCE, map to CreditCard. Each
            // direct-debit brand maps to its own country type.
            case AMERICAN_EXPRESS:
            case VISA:
            case DINERS_CLUB:
            case MASTER_CARD:
            case JCB:
            case MAESTRO:
            case BCMC:
            case POSTFINANCE:
                return CreditCard;
            case DIRECTDEBITS_AT:
                return OPCardType.DebitCardAT;
            case DIRECTDEBITS_DE:
                return OPCardType.DebitCardDE;
            case DIRECTDEBITS_NL:
                return OPCardType.DebitCardNL;
            // Reached only for a brand constant with no case here. Such a brand gets a null type.
            default:
                Log.e(OPCardType.class.getName(), String.format(
                        "For Current brand value (%s) is not set payment type", brand));
                return null;
        }
    }
}
