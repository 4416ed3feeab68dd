package com.op.android.activities;

/**
 * Thrown for a payment type that has no entry screen.
 */
class UnsupportedPaymentMethod extends Exception {
}
