/*
 * Enumerates the payment brands. Each constant's toString gives the display name that toBrand
 * matches against. Parcelling writes the constant's ordinal, and CREATOR reads it back as an index
 * into values(), so the two sides depend on the declaration order of the constants.
 */
package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * Enum containing the available and handled brands
 */
public enum OPBrand implements Parcelable {

    /**
     * American Express
     */
    AMERICAN_EXPRESS() {
        @Override
        public String toString() {
            return "American Express";
        }
    },
    /**
     * VISA
     */
    VISA() {
        @Override
        public String toString() {
            return "VISA";
        }
    },
    /**
     * Diners Club
     */
    DINERS_CLUB() {
        @Override
        public String toString() {
            return "Diners Club";
        }
    },
    /**
     * Master Card
     */
    MASTER_CARD() {
        @Override
        public String toString() {
            return "MasterCard";
        }
    },
    /**
     * JCB
     */
    JCB() {
        @Override
        public String toString() {
            return "JCB";
        }
    },
    /**
     * MAESTRO
     */
    MAESTRO() {
        @Override
        public String toString() {
            return "MAESTRO";
        }
    },
    /**
     * Bancontact/Mister Cash
     */
    BCMC() {
        @Override
        public String toString() {
            return "Bancontact/Mister Cash";
        }
    },
    /**
     * PostFinance Card
     */
    POSTFINANCE() {
        @Override
        public String toString() {
            return "PostFinance Card";
        }
    },
    /**
     * Direct Debits DE
     */
    DIRECTDEBITS_DE {
        @Override
        public String toString() {
            return "Direct Debits DE";
        }
    },
    /**
     * Direct Debits AT
     */
    DIRECTDEBITS_AT {
        @Override
        public String toString() {
            return "Direct Debits AT";
        }
    },
    /**
     * Direct Debits NL
     */
    DIRECTDEBITS_NL {
        @Override
        public String toString() {
            return "Direct Debits NL";
        }
    };


    public int describeContents() {
        return 0;
    }

    /**
     * Reading indexes values() by the stored ordinal. Adding, removing or reordering constants
     * changes what an already written parcel decodes to.
     */
    public static final Parcelable.Creator<OPBrand> CREATOR = new Parcelable.Creator<OPBrand>() {
        public OPBrand createFromParcel(final Parcel source) {
            return OPBrand.values()[source.readInt()];
        }

        public OPBrand[] newArray(final int size) {
            return new OPBrand[size];
        }
    };

    /**
     * Only the ordinal is written, and it is the value CREATOR reads back.
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(ordinal());
    }


    /**
     * Returns the brand if matching and null otherwise
     *
     * @param brand brand in String notation
     * @return corresponding OPBrand
     */
    public static OPBrand toBrand(final String brand) {
        // Case-insensitive searching activated
        String b = brand;

        // A null input skips the scan and returns null.
        if (b != null) {
            // Plus signs become spaces, so "American+Express" becomes "American Express" and
            // matches AMERICAN_EXPRESS.
            if (b.indexOf('+') != -1)
                b = b.replace("+", " ");

            // Compares against toString values, not constant names, ignoring case. So "mastercard"
            // gives MASTER_CARD, but "MASTER_CARD" and "Master Card" give null. The first match in
            // declaration order is returned.
            for (final OPBrand item : OPBrand.values()) {
                if (b.equalsIgnoreCase(item.toString()))
                    return item;
            }
        }
        return null;
    }

}
