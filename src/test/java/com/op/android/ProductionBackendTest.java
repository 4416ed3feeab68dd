package com.op.android;

import static com.op.android.Flow.*;
import static org.junit.Assert.assertEquals;

import com.op.android.activities.OPActivity;
import com.op.android.activities.OPHiddenActivity;
import com.op.android.card.OPBrand;
import com.op.android.card.OPPayType;
import com.op.android.example.ExampleMerchantActivity;
import com.op.android.utils.OPConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own: OPSender takes its URL once, at its first request. */
@RunWith(RobolectricTestRunner.class)
public class ProductionBackendTest {

    @Test
    public void job17_productionBackendReachesUrlProd() throws Exception {
        Merchant merchant = merchant();
        OPConstants.URL_TEST = "https://localhost:1/"; // nothing answers there
        merchant.sendHiddenNewRequest(PaymentJobsTest.order(OPPayType.NewPayment, 700,
                PaymentJobsTest.card(OPBrand.VISA, "4111111111111111", "123")),
                ExampleMerchantActivity.credentials(), OPActivity.Backend.PRODUCTION);
        OPHiddenActivity hidden = next(merchant);
        back(hidden, merchant);
        assertEquals(5, merchant.response.getStatusId());
    }
}
