package com.op.android.activities.validation;

/**
 * @hide
 */
public interface ValidationListener {
    /**
     * Called when a validator's result may have changed.
     */
    void validationCouldChanged();
}
