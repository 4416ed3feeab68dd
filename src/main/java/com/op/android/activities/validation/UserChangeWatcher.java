package com.op.android.activities.validation;

import android.text.Editable;

/**
 * A {@link android.text.TextWatcher} which determines if a user has changed a value of the inspected
 * {@link android.widget.EditText}.
 * <p>
 * The initial value of the {@link android.widget.EditText} can be set via {@link #setInitialText(CharSequence)}.
 *
 * @hide
 */
public class UserChangeWatcher implements ChangeWatcher {
    private String initialText;
    private boolean userChange;

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        calcUserChanged(s);
    }

    private void calcUserChanged(final CharSequence compareText) {
        // Null text counts as changed. Otherwise the text is compared by content with initialText;
        // until setInitialText is called that is null, so any text counts as changed.
        if (compareText == null || !compareText.toString().equals(initialText)) {
            userChange = true;
        } else {
            userChange = false;
        }
    }

    /**
     * Returns whenever the current value is not equal to the initial text.
     */
    @Override
    public boolean isValueChangedFromInitialValue() {
        return userChange;
    }

    /**
     * Sets the initial text, where no user input is inspected.
     */
    public void setInitialText(final CharSequence initialText) {
        // initialText must not be null. The flag is recomputed at once, so it reads false right
        // after the initial value is set.
        this.initialText = initialText.toString();
        calcUserChanged(initialText);
    }
}
