package com.op.android;

import static com.op.android.Flow.*;
import static org.junit.Assert.*;

import com.op.android.activities.OPCreditCardActivity;
import com.op.android.utils.OPConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own: OPSender takes its URL once, at its first request. */
@RunWith(RobolectricTestRunner.class)
public class NetworkFailureTest {

    @Test
    public void job18_noAnswerShowsTheErrorAndKeepsTheForm() throws Exception {
        Merchant merchant = merchant();
        OPConstants.URL_TEST = "https://localhost:1/"; // nothing answers there
        merchant.pay("order-offline", 100, "EUR");
        OPCreditCardActivity form = PaymentJobsTest.pick(next(merchant), 1);
        PaymentJobsTest.fillCard(form, "Jane Doe", "4111111111111111", "123");
        click(form, "buy_button");
        assertFalse(form.isFinishing());
        assertEquals(text(form, "msg_error4_body"), latestAlert());
        assertTrue(view(form, "buy_button").isEnabled());
    }
}
