/*
 * A list row showing a card's name and icon over a background that changes when pressed. Colours
 * passed in override the resource colours "odd" and "two", and 0 means use the resource. setData
 * runs from the constructor and again whenever the adapter reuses the row, so it resets every
 * visual property each time.
 */
package com.op.android.activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.op.android.card.OPCardListItem;
import com.op.android.utils.OPTextStyle;
import com.op.android.utils.OPUtils;

class OPPaymentItem extends RelativeLayout {
    private OPFontTextView cardName;
    private ImageView cardIcon;
    private Context mContext;

    private OPCardListItem card;

    private int oddCellColor;
    private int evenCellColor;
    private int selectedCellColor;
    private OPTextStyle textStyle;

    public OPPaymentItem(Context context, OPCardListItem card, boolean isOdd, int oddCellColor, int evenCellColor, int selectedCellColor, OPTextStyle textStyle) {
        super(context);
        this.mContext = context;

        LayoutInflater.from(context).inflate(OPUtils.getResId(context, OPUtils.resTypes.LAYOUT, "payment_item"), this);
        cardName = (OPFontTextView) findViewById(OPUtils.getResId(context, OPUtils.resTypes.ID, "card_name"));
        cardIcon = (ImageView) findViewById(OPUtils.getResId(context, OPUtils.resTypes.ID, "card_icon"));

        this.oddCellColor = oddCellColor;
        this.evenCellColor = evenCellColor;
        this.selectedCellColor = selectedCellColor;
        this.textStyle = textStyle;

        setData(card, isOdd);
    }


    /**
     * The adapter passes position % 2 == 0 here, the same value the constructor receives as isOdd.
     */
    public void setData(OPCardListItem card, boolean isEven) {

        this.card = card;

        if (textStyle != null) {
            AbstractOPResponseActivity.setTextStyle(cardName, textStyle);
        }

        cardName.setText(card.getName(mContext));
        cardIcon.setImageDrawable(card.getIcon(mContext));

        StateListDrawable states = new StateListDrawable();

        // The pressed state uses selectedCellColor when set; otherwise it uses the same resource
        // colour as the row's normal state. It is added before the empty state set, because a
        // state list uses the first state that matches.
        if(selectedCellColor != 0) {
            states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(selectedCellColor));
        } else if(isEven) {
            states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(OPUtils.getResId(mContext, OPUtils.resTypes.COLOR, "odd"))));
        } else {
            states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(OPUtils.getResId(mContext, OPUtils.resTypes.COLOR, "two"))));
        }

        // Normal state: rows 0, 2, … use oddCellColor or resource "odd", and the others use
        // evenCellColor or resource "two". For example, row 1 with evenCellColor 0 gets "two".
        if(isEven && oddCellColor != 0) {
            states.addState(new int[] {}, new ColorDrawable(oddCellColor));
        } else if(isEven) {
            states.addState(new int[] {}, new ColorDrawable(getResources().getColor(OPUtils.getResId(mContext, OPUtils.resTypes.COLOR, "odd"))));
        } else if(evenCellColor != 0) {
            states.addState(new int[] {}, new ColorDrawable(evenCellColor));
        } else {
            states.addState(new int[] {}, new ColorDrawable(getResources().getColor(OPUtils.getResId(mContext, OPUtils.resTypes.COLOR, "two"))));
        }

        this.setBackgroundDrawable(states);
    }

    /**
     * Read by the list's click handler to learn which card was chosen.
     */
    public OPCardListItem getCard() {
        return this.card;
    }
}
