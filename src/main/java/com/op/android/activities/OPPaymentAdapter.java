/*
 * Feeds OPPaymentItem rows to the payment list, showing only visible cards and alternating row
 * colours by position. The filtered copy made in the constructor backs both getCount and getView,
 * while the superclass receives no items.
 */
package com.op.android.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.op.android.card.OPCardListItem;
import com.op.android.utils.OPTextStyle;

import java.util.ArrayList;
import java.util.List;

class OPPaymentAdapter extends ArrayAdapter<OPCardListItem> {

    private Context context;
    private ArrayList<OPCardListItem> paymentList = new ArrayList<OPCardListItem>();
    private int oddCellColor;
    private int evenCellColor;
    private int selectedCellColor;
    private OPTextStyle textStyle;

    public OPPaymentAdapter(Context context, int textViewResourceId,
                            List<OPCardListItem> items, int oddCellColor, int evenCellColor, int selectedCellColor, OPTextStyle textStyle) {
        super(context, textViewResourceId);

        // Filtering happens once here, so later changes to the passed list are not seen.
        for (OPCardListItem opCardItem : items) {
            if (opCardItem.isVisible()) {
                paymentList.add(opCardItem);
            }
        }

        this.context = context;
        this.oddCellColor = oddCellColor;
        this.evenCellColor = evenCellColor;
        this.selectedCellColor = selectedCellColor;
        this.textStyle = textStyle;
    }

    public int getCount() {
        return paymentList.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A new row is built only when there is nothing to recycle; the setData call below then
        // refills recycled and new rows alike.
        if (view == null) {
            view = new OPPaymentItem(context, paymentList.get(position),
                    position % 2 == 0, oddCellColor, evenCellColor, selectedCellColor, textStyle);
        }

        OPCardListItem card = paymentList.get(position);
        if (card != null) {
            OPPaymentItem paymethodItem = (OPPaymentItem) view;
            // position % 2 == 0 marks rows 0, 2, 4 and so on, which OPPaymentItem colours with
            // oddCellColor.
            paymethodItem.setData(card, position % 2 == 0);
        }

        return view;
    }
}
