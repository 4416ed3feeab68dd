/*
 * Checks text length after every edit against an inclusive minimum and maximum. It notifies the
 * ValidationListener only when validity flips, and it can mark the TextView given to
 * markIfNotValid with a drawable while the text is invalid. Marking happens only after both the
 * view and the drawable have been supplied.
 */
package com.op.android.activities.validation;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.widget.TextView;

/**
 * @hide
 */
public class StringLengthValidator implements InputValidator {

    private ValidationListener _listener;
    private int _minLength;
    private int _maxLength;
    /**
     * Starts false while _currentLength starts at 0. With a minimum of 0, the first edit that
     * leaves the text valid still counts as a flip and notifies.
     */
    private boolean _lastValidationState = false;
    private int _currentLength;
    private Drawable _drawable;
    private TextView _textView;

    /**
     * The minimum defaults to 1, so a max of 4 accepts lengths 1 to 4 and rejects empty text.
     */
    public StringLengthValidator(final ValidationListener listener, final int maxLength) {
        this(listener, 1, maxLength);
    }

    public StringLengthValidator(final ValidationListener listener, final int minLength, final int maxLength) {
        _listener = listener;
        _minLength = minLength;
        _maxLength = maxLength;
    }

    public void markIfNotValid(final TextView textView, final Drawable drawable) {
        _textView = textView;
        _drawable = drawable;
    }

    private boolean shouldMarkView() {
        return null != _textView && null != _drawable;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        _currentLength = s.length();
        // Only notify the listener when the validation state actually flips
        if (_lastValidationState != isValid()) {
            _lastValidationState = isValid();
            if (shouldMarkView())
                markView(isValid());
            _listener.validationCouldChanged();
        }
    }

    private void markView(final boolean valid) {
        if (valid) {
            // setCompoundDrawables draws the drawable with its existing bounds, so the drawable
            // needs bounds set to appear.
            _textView.setCompoundDrawables(null, null, null, null);
        } else {
            _textView.setCompoundDrawables(null, null, _drawable, null);
        }
    }

    @Override
    public boolean isValid() {
        // Both ends are inclusive.
        return _currentLength >= _minLength && _currentLength <= _maxLength;
    }
}
