/*
 * TextWatcher that also reports whether text differs from its initial value.
 */
package com.op.android.activities.validation;

import android.text.TextWatcher;

/**
 * @hide
 */
public interface ChangeWatcher extends TextWatcher {
    boolean isValueChangedFromInitialValue();
}
