/*
 * A Serializable holder of text settings: size, colour, typeface name, bold, italic and a shadow
 * offset. By default it is size 14 and black, with no typeface, no style flags and no shadow.
 * Values are only stored here; nothing checks or converts them.
 */
package com.op.android.utils;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Text style of the library's labels and fields, set by the merchant app and put into the visual
 * scheme with {@link OPVisualMaster}. The typeface is the name of a font in the assets, without
 * ".ttf".
 */
public class OPTextStyle implements Serializable {

    private float textSize = 14;
    private int color = Color.BLACK;
    /**
     * Null by default, meaning no named typeface has been chosen.
     */
    private String typeface;
    private boolean bold;
    private boolean italic;
    private boolean shadow;
    private float dx_shadow;
    private float dy_shadow;

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getTypeface() {
        return typeface;
    }

    public void setTypeface(String typeface) {
        this.typeface = typeface;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isShadow() {
        return shadow;
    }

    /**
     * A shadow of the given offsets; no shadow when both are 0.
     */
    public void setShadow(float dx_shadow, float dy_shadow) {
        // shadow is never set directly; the offsets decide it. (0, 2) turns it on. (0, 0) turns it
        // off but still stores the zero offsets.
        this.shadow = dx_shadow != 0 || dy_shadow != 0;
        this.dx_shadow = dx_shadow;
        this.dy_shadow = dy_shadow;
    }

    public float getDx_shadow() {
        return dx_shadow;
    }

    public float getDy_shadow() {
        return dy_shadow;
    }
}
