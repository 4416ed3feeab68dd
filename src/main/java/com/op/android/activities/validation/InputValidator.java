package com.op.android.activities.validation;

import android.text.TextWatcher;

/**
 * @hide
 */
public interface InputValidator extends TextWatcher {
    /**
     * True when the watched text is acceptable.
     */
    boolean isValid();
}
