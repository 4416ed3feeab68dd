/*
 * Runs a payment request without a screen of its own and turns the server's answer into an
 * activity result. onCreate passes itself to an OPProgressTask, and the answer comes back through
 * setResponse or setError. A response that needs 3-D Secure or web authorization opens
 * OPWebflowActivity. That result returns through onActivityResult and either ends with a refusal
 * or sends a follow-up request, whose answer again lands in setResponse. The latest response is
 * kept in _response so follow-ups can reuse its pay id and returnError can mark it failed; it is
 * also saved across recreation.
 */
package com.op.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.op.android.card.OPBrand;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPActionStatus;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPProgressTask;
import com.op.android.net.OPServerResponse;
import com.op.android.net.OPWebflowResultWrapper;
import com.op.android.utils.OPUtils;

import java.util.HashMap;

/**
 * Activity with no layout of its own. It sends the payment request when first created and hands
 * the server response back to its caller under "RESPONSE" with RESULT_OK. Only a cancelled web flow
 * returns RESULT_CANCELED.
 */
public class OPHiddenActivity extends AbstractOPResponseActivity {

    private static final String TAG = OPHiddenActivity.class.getName();
    /**
     * Pay data from the caller; the web-authorization path rewrites its pay type and card before
     * the second request.
     */
    private OPPayData payData;
    private OPCredentials credentials;

    @Override
    public void setResponse(OPServerResponse response) {
        // Stored before branching so the web-flow handlers and returnError have a response to
        // read, and so onSaveInstanceState knows the request was answered.
        _response = response;
        if (response.getStatus() == OPActionStatus.OK) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("RESPONSE",
                    response);
            Intent data = new Intent();
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
            finish();
        } else if (response.getStatus() == OPActionStatus.WEB_3D) {
            // The 3-D Secure page gets only the decoded HTML, while the web-auth page below gets
            // both the raw and the decoded HTML plus a mode marker.
            Intent intent = new Intent(OPHiddenActivity.this,
                    OPWebflowActivity.class);
            intent.putExtra("HTML",
                    OPUtils.decodeBase64(response.getHtmlAnswer()));
            startActivityForResult(intent, ACTIVITY_3D_SEC);
        } else if (response.getStatus() == OPActionStatus.WEB_AUTH) {
            Intent intent = new Intent(OPHiddenActivity.this,
                    OPWebflowActivity.class);
            intent.putExtra("HTML", response.getHtmlAnswer());
            intent.putExtra("MODE_WEB_VIEW", "MODE_WEB_AUTH");
            intent.putExtra("HTML_DECODED",
                    OPUtils.decodeBase64(response.getHtmlAnswer()));
            startActivityForResult(intent, ACTIVITY_WEB_AUTH);
        }else if (response.getStatus() == OPActionStatus.FAILD) {

            // A refused or uncertain authorization still returns RESULT_OK with the response, like
            // every other failure here, so the caller must read the status and error from
            // "RESPONSE", not the result code.
            if (response.getErrorStatus() == OPErrorAction.AUTHORIZATION_REFUSED
                    || response.getErrorStatus() == OPErrorAction.AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("RESPONSE", response);
                Intent data = new Intent();
                data.putExtras(bundle);
                setResult(RESULT_OK, data);
                finish();

            } else {
                Log.d(TAG, "setResponse " + response.toString());
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("RESPONSE", response);
                data.putExtras(bundle);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }


    @Override
    public void setError(OPServerResponse response) {
        // Errors also come back as RESULT_OK, carrying the response under "RESPONSE".
        Log.d(TAG, "setError " + response.toString());
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("RESPONSE", response);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }


    private OPServerResponse _response;


    /**
     * Request codes that let onActivityResult tell the 3-D Secure flow from the web-authorization
     * flow.
     */
    private final static int ACTIVITY_3D_SEC = 3245;
    private final static int ACTIVITY_WEB_AUTH = 3246;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        // Credentials are never put into the saved state, so after recreation they come from the
        // launching intent again.
        payData = intent.getParcelableExtra("PAY_DATA");
        credentials = intent.getParcelableExtra("CREDENTIALS");

        // Recreated after its request was answered (a web flow is up): the saved pay data and
        // first response stand in, and the request is not sent again.
        if (savedInstanceState != null && savedInstanceState.containsKey("RESPONSE")) {
            payData = savedInstanceState.getParcelable("PAY_DATA");
            _response = savedInstanceState.getParcelable("RESPONSE");
        } else {
            (new OPProgressTask(this, payData, credentials, this)).execute();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only once a response exists; without it, a recreated activity sends the
        // request again.
        if (_response != null) {
            outState.putParcelable("PAY_DATA", payData);
            outState.putParcelable("RESPONSE", _response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancel from either web flow ends this activity with RESULT_CANCELED and no data.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITY_3D_SEC) {//finished 3D security check
                process3DSecWorkflowResult(data);

            } else if (requestCode == ACTIVITY_WEB_AUTH) {
                processWebAuthResult(data);
            }
        }
    }

    private void processWebAuthResult(Intent data) {
        // The web-auth page reports its outcome under the same "RESULT_3D_SEC" key as the 3-D
        // flow; DECLINED ends with AUTHORIZATION_REFUSED.
        OPWebflowResultWrapper result_3D = (OPWebflowResultWrapper) data.getSerializableExtra("RESULT_3D_SEC");
        OPWebflowResultWrapper.OPWebflowResult result = result_3D.getResult();
        if (result == OPWebflowResultWrapper.OPWebflowResult.DECLINED) {
            returnError(OPErrorAction.AUTHORIZATION_REFUSED);
            return;
        }
        HashMap<String, String> webAuthResponse =
                (HashMap<String, String>) data.getSerializableExtra("RESULT_WEB_AUTH");

        OPActionStatus actionStatus;
        // A missing map, missing "STATUS" or non-numeric value throws and falls back to FAILD; for
        // example, "abc" gives FAILD, and the check below returns AUTHORIZATION_REFUSED.
        try {
            actionStatus = OPActionStatus.getActionStatus(Integer.parseInt(webAuthResponse.get("STATUS")), OPPayType.NewAlias);
        } catch (Exception e) {
            actionStatus = OPActionStatus.FAILD;
        }

        if (actionStatus != OPActionStatus.OK) {
            returnError(OPErrorAction.AUTHORIZATION_REFUSED);
            return;
        }
        // For a PostFinance card whose initial pay type is NewAlias, the alias, card number and
        // expiry from the page are returned at once as a new response, without another server
        // call.
        if (payData.getCard().getBrand() == OPBrand.POSTFINANCE && payData.getInitialPayType() == OPPayType.NewAlias) {
            OPServerResponse response =
                    new OPServerResponse(actionStatus,
                            OPPayType.NewAlias,
                            OPUtils.urlDecode(webAuthResponse.get("ALIAS"), null),
                            payData.getCard().getBrand(),
                            OPUtils.urlDecode(webAuthResponse.get("CARDNO"), null),
                            null,
                            webAuthResponse.get("ED"));
            Bundle bundle = new Bundle();
            bundle.putParcelable("RESPONSE", response);
            Intent retval = new Intent();
            retval.putExtras(bundle);
            setResult(RESULT_OK, retval);
            finish();
        } else {

            // Otherwise the pay data is switched to paying with the new alias, and a second
            // request is sent under the first response's pay id. Non-PostFinance brands also get
            // their pay method checked.
            payData.setPayType(OPPayType.PaymentWithAlias);
            payData.getCard().setAlias(OPUtils.urlDecode(webAuthResponse.get("ALIAS"), null));
            payData.getCard().setCardNumber(OPUtils.urlDecode(webAuthResponse.get("CARDNO"), null));
            payData.getCard().setExpiryDate((webAuthResponse.get("ED")));
            OPProgressTask task = new OPProgressTask(this, payData, _response.getPayId(), credentials, this);
            if (payData.getCard().getBrand() != OPBrand.POSTFINANCE) {
                task.setPayMethodNeedsCheck(true);
            }
            task.execute();
        }
    }


    private void process3DSecWorkflowResult(Intent data) {

        // The HTML page is dropped first, so neither a returned error nor the saved state carries
        // it.
        _response.setHtmlAnswer(null);


        OPWebflowResultWrapper result_3D = (OPWebflowResultWrapper) data.getSerializableExtra("RESULT_3D_SEC");
        OPWebflowResultWrapper.OPWebflowResult result = result_3D.getResult();
        switch (result) {
            case DECLINED:
                returnError(OPErrorAction.AUTHORIZATION_REFUSED);
                break;
            // Every result other than DECLINED asks the server to check the payment under the
            // first response's pay id.
            default:
                OPProgressTask task = new OPProgressTask(this, payData, _response.getPayId(), credentials, this);
                task.setRequestType(OPProgressTask.RequestType.CHECK_PAYMENT);
                task.execute();
        }

    }

    /**
     * Marks the stored response as failed with the given error and returns it as RESULT_OK. This
     * needs _response to be set, which setResponse or restored state does before any web flow
     * starts.
     */
    private void returnError(OPErrorAction error) {
        _response.setStatus(OPActionStatus.FAILD);
        _response.setErrorStatus(error);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("RESPONSE", _response);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }
}
