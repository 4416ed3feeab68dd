/*
 * Static helpers used across the library: formatting amounts held in hundredths, showing
 * one-button alert dialogs, Base64 and URL decoding, looking up resource IDs by name, reading and
 * writing Intent extras through their Bundle, copying pay data through a Parcel, and parsing a
 * query string into a map. The methods share no state beyond the log tag. Many of them return
 * null, return an empty result or do nothing on null input instead of throwing.
 */
package com.op.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.op.android.activities.OPActivity;
import com.op.android.card.OPPayData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class OPUtils {

    private static final String TAG = OPUtils.class.getName();

    /**
     * Private, so the class cannot be instantiated.
     */
    private OPUtils() {
    }

    /**
     * @param x amount in hundredths of the currency unit
     * @return the amount in currency units as a string with 2 decimals
     * [i.e. transform 50012 into 500.12]
     */
    public static String truncateValueShort(int x){

        // The pattern gives at least one integer digit and exactly two decimals, using the default
        // locale's decimal separator. For example, 5 gives 0.05 and -150 gives -1.50.
        DecimalFormat df = new DecimalFormat("####0.00");
        return df.format(((double) x)/100);
    }

    public static void openDialog(String message, Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder( context );
        alert.setMessage(message);
        // The listener is empty, so the OK button only dismisses the dialog.
        alert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                } );
        alert.show();
    }

    public static void openDialogWithClickListener(String message, Context context, DialogInterface.OnClickListener clickListener){
        AlertDialog.Builder alert = new AlertDialog.Builder( context );
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, clickListener);
        alert.show();
    }

    /**
     * @param string
     * @return null if string is invalid
     */
    public static String decodeBase64(String string) {
        // Null or empty input returns null before any decoding is attempted.
        if (null == string || string.equals("")) {
            Log.e(TAG, "decodeBase64: input data is null");
            return null;
        }

        byte[] decoded = null;

        try {
            decoded = OPBase64.decode(string, 0);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "decodeBase64 exception");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "decodeBase64 exception");
        }

        return new String(decoded);
    }

    public static String urlDecode(String value, String charset) {
        if(value == null) {
            return null;
        }
        String result = value;
        try {
            // Without a charset, ISO-8859-1 is used. Any decoding failure, such as an unknown
            // charset or a malformed %-escape, is logged and the input is returned unchanged. For
            // example, "a%20b+c" decodes to "a b c".
            if(charset == null){
                result = URLDecoder.decode(value, "iso-8859-1");
            } else {
                result = URLDecoder.decode(value, charset);
            }
        } catch(Exception e) {
            Log.e(TAG, "couldn't decode " , e);
        }
        return result;
    }

    public static enum resTypes {
        ID, STRING, LAYOUT, DRAWABLE, RAW, ATTR, COLOR
    }

    /**
     * Builds a name such as package:layout/main from OPActivity.PACKAGE_NAME and looks it up at
     * runtime. getIdentifier returns 0 when no such resource exists, and the default branch also
     * returns 0.
     */
    public static int getResId(Context context, resTypes types, String name) {
        String pckgName = OPActivity.PACKAGE_NAME;
        switch(types) {
            case ID: {
                return context.getResources().getIdentifier(
                        pckgName + ":id/" + name, null, null);
            }
            case STRING: {
                return context.getResources().getIdentifier(
                        pckgName + ":string/" + name, null, null);
            }
            case LAYOUT: {
                return context.getResources().getIdentifier(
                        pckgName + ":layout/" + name, null, null);
            }
            case DRAWABLE: {
                return context.getResources().getIdentifier(
                        pckgName + ":drawable/" + name, null, null);
            }
            case RAW: {
                return context.getResources().getIdentifier(
                        pckgName + ":raw/" + name, null, null);
            }
            case ATTR: {
                return context.getResources().getIdentifier(
                				pckgName + ":attr/" + name, null, null);
            }
            case COLOR: {
            	return context.getResources().getIdentifier(
            			pckgName + ":color/" + name, null, null);
            }
            default: return 0;
        }
    }

    public static void addParcelableToIntent(Intent intent, String key, Parcelable data) {
        if (data == null || key == null) {
            return;
        }

        // The existing extras are fetched, the new value is added, and the Bundle is put back with
        // putExtras, which merges it into the intent. Null data or a null key leaves the intent
        // unchanged.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putParcelable(key, data);
        intent.putExtras(bundle);
    }

    public static Parcelable getParcelableFromIntent(Intent data, String key) {
        if (data == null || key == null) {
            return null;
        }

        // Returns null when the intent, the key or the extras are missing, or when the key is
        // absent from the extras.
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return null;
        }
        return bundle.getParcelable(key);
    }

    public static void addStringToIntent(Intent intent, String key, String data){
        if (data == null || key == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString(key, data);
        intent.putExtras(bundle);
    }

    public static String getStringFromIntent(Intent intent, String key){
        if (intent == null || key == null) {
            return null;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        return bundle.getString(key);
    }

    /**
     * Closes a stream that may be null; a failure to close is only printed.
     */
    public static void closeStream(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteFromIntent(Intent intent, String key){
        if (intent == null || key == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        bundle.remove(key);
        // replaceExtras swaps in the whole edited Bundle. putExtras would only merge it in and
        // could not drop the removed key.
        intent.replaceExtras(bundle);
    }

    public static OPPayData clonePayData(OPPayData payData){
        // Makes a deep copy by round trip: write the object, rewind to position 0 so reading
        // starts at the beginning, read it back with OPPayData's class loader, then recycle the
        // Parcel to its pool.
        Parcel p = Parcel.obtain();
        p.writeValue(payData);
        p.setDataPosition(0);
        OPPayData clone = (OPPayData)p.readValue(OPPayData.class.getClassLoader());
        p.recycle();
        return clone;
    }

    public static Map<String, String> queryStringToMap(String query) {

        Map<String,String> retval = new HashMap<String, String>();

        // Keeps the text after the first "?". With no "?", indexOf gives -1 and substring(0) keeps
        // the whole string. For example, "x?orderID=42&status=9" becomes "orderID=42&status=9".
        String queryWork = (query == null) ? null : query.substring(query.indexOf("?") + 1);

        if (queryWork != null) {

            String[] params = queryWork.split("&");

            if (params.length > 0) {

                for(String kv : params){
                    String[] kvArr = kv.split("=");
                    // Only pieces that split into exactly two parts are kept: "a=" yields one part
                    // and "a=b=c" yields three, so both are dropped. Keys are trimmed and
                    // upper-cased, and values are trimmed but not URL-decoded. A repeated key
                    // keeps its last value, so the example above gives {ORDERID=42, STATUS=9}.
                    if(kvArr.length == 2) {
                        retval.put(kvArr[0].trim().toUpperCase(), kvArr[1].trim());
                    }
                }

            }
        }

        return retval;
    }


}
