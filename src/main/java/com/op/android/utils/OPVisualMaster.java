package com.op.android.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class used for customizing the UI elements
 */
public class OPVisualMaster implements Serializable {
    /**
     * Background image.
     */
    public static final String BACKGROUND_BITMAP = "background_bitmap";
    /**
     * Label image.
     */
    public static final String LABEL_BITMAP = "label_bitmap";
    /**
     * The background color.
     */
    public static final String BACKGROUND_COLOR = "background_color";
    /**
     * The color of the cell selector.
     */
    public static final String SELECTOR_COLOR = "selector_color";
    /**
     * The color of cell items with odd position.
     */
    public static final String ODD_COLOR = "odd_color";
    /**
     * The color of cell items with even position.
     */
    public static final String EVEN_COLOR = "even_color";

    /**
     * The color of payment selection cell items with odd position.
     */
    public static final String PAYSEL_ODD_COLOR = "paysel_odd_color";
    /**
     * The color of payment selection cell items with even position.
     */
    public static final String PAYSEL_EVEN_COLOR = "paysel_even_color";
    /**
     * Position of the label.
     */
    public static final String LABEL_GRAVITY = "label_gravity";
    /**
     * Text style of the cell text.
     */
    public static final String TABLE_CELL_TEXT_STYLE = "table_cell_text_style";
    /**
     * Text style of the TextView which contains the hidden card number.
     */
    public static final String CARD_TEXT_STYLE = "card_text_style";

    /**
     * Text style for EditText in card details dialogs.
     */
    public static final String EDIT_TEXT_STYLE = "edit_text_style";

    /**
     * Stored as a boolean extra by setLabelVisibility.
     */
    public static final String IS_SHOW_LABEL = "is_show_label";

    private transient Intent visualScheme;

    /**
     * An Intent is not serializable, so the scheme's extras are written as a map and read back
     * into a new Intent.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        HashMap<String, Serializable> extras = new HashMap<String, Serializable>();
        Bundle bundle = getVisualScheme().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, (Serializable) bundle.get(key));
            }
        }
        out.writeObject(extras);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        HashMap<String, Serializable> extras = (HashMap<String, Serializable>) in.readObject();
        for (Map.Entry<String, Serializable> extra : extras.entrySet()) {
            getVisualScheme().putExtra(extra.getKey(), extra.getValue());
        }
    }

    /**
     * Set background bitmap.
     * @param backgroundBitmap Uri of the image, opened through the content resolver
     */
    public void setBackgroundBitmap(Uri backgroundBitmap) {
        getVisualScheme().putExtra(BACKGROUND_BITMAP, backgroundBitmap.toString());
    }

    /**
     * Set background color.
     * @param backgroundColor
     */
    public void setBackgroundColor(int backgroundColor) {
        getVisualScheme().putExtra(BACKGROUND_COLOR, backgroundColor);
    }

    /**
     * Set text style for the card number.
     * @param cardTextStyle
     */
    public void setCardTextStyle(OPTextStyle cardTextStyle) {
        getVisualScheme().putExtra(CARD_TEXT_STYLE, cardTextStyle);
    }

    /**
     * Set text style of all fields in the card details dialog.
     * @param editTextStyle
     */
    public void setEditTextStyle(OPTextStyle editTextStyle) {
        getVisualScheme().putExtra(EDIT_TEXT_STYLE, editTextStyle);
    }

    /**
     * Set color of the cell items with even position.
     * @param evenColor
     */
    public void setEvenColor(int evenColor) {
        getVisualScheme().putExtra(EVEN_COLOR, evenColor);
    }

    /**
     * Set label image.
     * @param labelBitmap Uri of the image, opened through the content resolver
     */
    public void setLabelBitmap(Uri labelBitmap) {
        getVisualScheme().putExtra(LABEL_BITMAP, labelBitmap.toString());
    }

    /**
     * Set Gravity for the label.
     * @param labelGravity
     */
    public void setLabelGravity(int labelGravity) {
        getVisualScheme().putExtra(LABEL_GRAVITY, labelGravity);
    }

    /**
     * Set color of the cell items with odd position.
     * @param oddColor
     */
    public void setOddColor(int oddColor) {
        getVisualScheme().putExtra(ODD_COLOR, oddColor);
    }

    /**
     * Set color of the cell selector.
     * @param selectorColor
     */
    public void setSelectorColor(int selectorColor) {
        getVisualScheme().putExtra(SELECTOR_COLOR, selectorColor);
    }

    /**
     * Set TextStyle for cell text.
     * @param tableCellTextStyle
     */
    public void setTableCellTextStyle(OPTextStyle tableCellTextStyle) {
        getVisualScheme().putExtra(TABLE_CELL_TEXT_STYLE, tableCellTextStyle);
    }

    /**
     * Stored under IS_SHOW_LABEL; an unset key leaves the choice to whoever reads the scheme.
     */
    public void setLabelVisibility(boolean visibility) {
        getVisualScheme().putExtra(IS_SHOW_LABEL, visibility);
    }

    /**
     * Never returns null; the first call creates an empty Intent, and later setters add to it.
     */
    public Intent getVisualScheme() {
        if (visualScheme == null) {
            visualScheme = new Intent();
        }
        return visualScheme;
    }

    /**
     * Replaces every earlier setting at once. Passing null gives a fresh empty scheme on the next
     * access.
     */
    public void setVisualScheme(Intent visual) {
        visualScheme = visual;
    }
    /**
     * Set color of the cell items with odd position in the payment selection.
     *
     * @param oddColor
     */
	public void setPaymentSelectionOddColor(int oddColor) {
        // Kept under its own key, separate from ODD_COLOR, so setOddColor does not change the
        // payment selection list.
        getVisualScheme().putExtra(PAYSEL_ODD_COLOR, oddColor);
    }

    /**
     * Set color of the cell items with even position in the payment selection.
     *
     * @param evenColor
     */
	public void setPaymentSelectionEvenColor(int evenColor) {
        // Kept under its own key, separate from EVEN_COLOR.
        getVisualScheme().putExtra(PAYSEL_EVEN_COLOR, evenColor);
    }

}
