/*
 * Provides a TextView that loads the asset font verdana.ttf when it is built and can later switch
 * to another asset font by name.
 */
package com.op.android.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

class OPFontTextView extends TextView {
    private Context mContext;

    public OPFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        Typeface font = readFont(context, "verdana");

        Log.i("font", "" + font);
        setTypeface(font);
    }

    /**
     * Any failure to load the font yields null instead of an exception; setTypeface(String) keeps
     * the current font in that case.
     */
    static public Typeface readFont(Context context, String resourceName) {
        try {
            return Typeface.createFromAsset(context.getAssets(), resourceName + ".ttf");
        } catch (Exception e) {
            return null;
        }
    }

    public void setTypeface(String typefaceName) {
        Typeface font = readFont(mContext, typefaceName);
        if (font != null)
            setTypeface(font);


    }

}
