package com.op.android.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of four credential strings. writeToParcel and readFromParcel must use the same
 * field order, or values land in the wrong fields.
 */
public class OPCredentials implements Parcelable {
    // credentials
    private String PSPID;

    private String USERID;

    private String Password;
    
    private String Passphrase;

    // Default constructor
    public OPCredentials() {

    }

    // Credentials constructor
    public OPCredentials(String PSPID, String USERID, String Password, String Passphrase) {
        setPSPID(PSPID);
        setUSERID(USERID);
        setPassword(Password);
        setPassphrase(Passphrase);
    }

    /**
     * Method for initialization of OPCredentials object parameters
     * 
     * @param PSPID
     * @param USERID
     * @param Password
     * @param Passphrase
     */
    public void initOPParams(String PSPID, String USERID, String Password, String Passphrase) {
        // Does the same as the four-argument constructor but on an existing instance. All four
        // fields are overwritten, including with null.
        setPSPID(PSPID);
        setUSERID(USERID);
        setPassword(Password);
        setPassphrase(Passphrase);
    }

    /**
     * @return the PSPID
     */
    public String getPSPID() {
        return PSPID;
    }

    /**
     * @param PSPID the PSPID to set
     */
    public void setPSPID(String pSPID) {
        PSPID = pSPID;
    }

    /**
     * @return the USERID
     */
    public String getUSERID() {
        return USERID;
    }

    /**
     * @param USERID the USERID to set
     */
    public void setUSERID(String uSERID) {
        USERID = uSERID;
    }

    /**
     * @return the Password
     */
    public String getPassword() {
        return Password;
    }

    /**
     * @param Password the Password to set
     */
    public void setPassword(String password) {
        Password = password;
    }
    
    /**
     * @return the Passphrase
     */
    public String getPassphrase() {
        return Passphrase;
    }
    
    /**
     * @param Passphrase the Passphrase to set
     */
    public void setPassphrase(String Passphrase) {
        this.Passphrase = Passphrase;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The order PSPID, USERID, Password, Passphrase must match readFromParcel.
    	dest.writeString(getPSPID());
    	dest.writeString(getUSERID());
    	dest.writeString(getPassword());
    	dest.writeString(getPassphrase());
    }

    @Override
    public String toString() {
        return "OPCredentials [PSPID=" + PSPID + ", USERID=" + USERID + ", Password=" + Password + ", Passphrase=" + Passphrase + "]";
    }

    public static final Parcelable.Creator<OPCredentials> CREATOR = new Parcelable.Creator<OPCredentials>() {
        public OPCredentials createFromParcel(Parcel in) {
            return new OPCredentials(in);
        }

        public OPCredentials[] newArray(int size) {
            return new OPCredentials[size];
        }
    };

    /**
     * Delegates to readFromParcel so that CREATOR and reuse of an instance read fields in one
     * order.
     */
    public OPCredentials(Parcel in) {
    	readFromParcel(in);
    }

    /**
     * Mirrors writeToParcel field for field.
     */
    public void readFromParcel(Parcel in) {
    	setPSPID(in.readString());
    	setUSERID(in.readString());
    	setPassword(in.readString());
    	setPassphrase(in.readString());
    }
}
