package com.op.android.net;

import android.content.Context;
import android.util.Log;

import com.op.android.activities.OPActivity;
import com.op.android.card.OPBrand;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class OPSender {

    private static final String TAG = OPSender.class.getName();

    private HashMap<String, String> _result;
    private boolean _cardNumberChanged;
    private boolean _isRedirect;
    private boolean _paymethodIsPostFinance;

    public void setCardNumberChanged(boolean cardnumChanged) {
        _cardNumberChanged = cardnumChanged;
    }

    private OPServerResponse getResponse(HashMap<String, String> result, OPPayData payData, String charset) {
        OPServerResponse response = null;

        switch (payData.getPayType()) {
            case NewPayment:
            case NewPaymentWithSaveAlias:
            case PaymentWithAlias:
                // STATUS must be present and numeric; Integer.parseInt throws
                // NumberFormatException on a missing or non-numeric value.
                OPActionStatus actionStatus = OPActionStatus.getActionStatus(Integer.parseInt(result.get("STATUS")),
                        payData.getPayType());
                response = new OPServerResponse(actionStatus, payData.getPayType());
                response.setStatusId(Integer.parseInt(result.get("STATUS")));

                if (actionStatus == OPActionStatus.OK) {
                    response.setOrderId(result.get("ORDERID"));
                    response.setAmount(result.get("AMOUNT"));
                    response.setCurrency(result.get("CURRENCY"));
                    response.setPayId(result.get("PAYID"));
                    response.setAcceptance(result.get("ACCEPTANCE"));

                    response.setPm(result.get("PM"));
                    response.setBrand(OPBrand.toBrand(result.get("BRAND")));
                    response.setStatus(OPActionStatus.OK);
                } else if (actionStatus == OPActionStatus.WEB_3D) {
                    response.setOrderId(result.get("ORDERID"));
                    response.setAmount(result.get("AMOUNT"));
                    response.setCurrency(result.get("CURRENCY"));
                    response.setPayId(result.get("PAYID"));
                    response.setAcceptance(result.get("ACCEPTANCE"));

                    response.setPm(result.get("PM"));
                    response.setBrand(OPBrand.toBrand(result.get("BRAND")));
                    response.setHtmlAnswer(result.get("HTML_ANSWER"));
                    response.setStatus(OPActionStatus.WEB_3D);
                } else {
                    setPaymentErrorResponse(result, response);
                }
                break;
            case NewAlias:
                // PostFinance's login page is parsed by parseHTML, whose map holds only
                // HTML_ANSWER and no STATUS, so its status is WEB_AUTH. A redirect's STATUS is
                // read as for the other brands.
                if (_paymethodIsPostFinance && result.get("STATUS") == null) {
                    response = new OPServerResponse(OPActionStatus.WEB_AUTH, payData.getPayType());
                    response.setHtmlAnswer(result.get("HTML_ANSWER"));
                } else {
                    actionStatus = OPActionStatus.getActionStatus(Integer.parseInt(result.get("STATUS")),
                            payData.getPayType());
                    response = new OPServerResponse(actionStatus, payData.getPayType());
                    response.setStatusId(Integer.parseInt(result.get("STATUS")));
                    if (actionStatus == OPActionStatus.OK) {

                        // These values come from the redirect Location query and are still
                        // URL-encoded, so they are decoded with the request charset. ED is used as
                        // received.
                        response.setAlias(OPUtils.urlDecode(result.get("ALIAS"), charset));
                        response.setBrand(OPBrand.toBrand(OPUtils.urlDecode(result.get("BRAND"), charset)));

                        response.setMaskedCard(OPUtils.urlDecode(result.get("CARDNO"), charset));

                        response.setCardHolder(OPUtils.urlDecode(result.get("CN"), charset));
                        response.setExpireDate(result.get("ED"));
                    } else {
                        response.setErrorStatus(OPErrorAction.getErrorAction(Integer.parseInt(result.get("STATUS"))));
                        // Unlike setPaymentErrorResponse, these four error fields are parsed
                        // without a guard, so each must be present and numeric or parsing throws.
                        response.setNcErrorCardNo(Integer.parseInt(result.get("NCERRORCARDNO")));
                        response.setNcErrorId(Integer.parseInt(result.get("NCERROR")));
                        response.setNcErrorCn(Integer.parseInt(result.get("NCERRORCN")));
                        response.setNcErrorCvc(Integer.parseInt(result.get("NCERRORCVC")));
                    }
                }

                break;
            default:
                // Any other pay type gives a null response.
                Log.e(TAG, "getResponse unknown getActionType:" + payData.getPayType());
                response = null;
                break;
        }
        return response;
    }


    /**
     * Get OPServerResponse
     *
     * @param result - HashMap containing the result of the query
     * @param payData - Data of the payment
     * @param charset - Charset that was used to return the parameter
     * @return OPServerResponse Response
     */
    private OPServerResponse getResponsePaycheck(HashMap<String, String> result, OPPayData payData, String charset) {
        // As in getResponse, STATUS is required and must be numeric.
        OPActionStatus actionStatus = OPActionStatus.getActionStatus(Integer.parseInt(result.get("STATUS")),
                payData.getPayType());
        OPServerResponse response = new OPServerResponse(actionStatus, payData.getPayType());
        response.setStatusId(Integer.parseInt(result.get("STATUS")));
        if (actionStatus == OPActionStatus.OK) {
            response.setBrand(OPBrand.toBrand(OPUtils.urlDecode(result.get("BRAND"), charset)));
            response.setMaskedCard(OPUtils.urlDecode(result.get("CARDNO"), charset));
            response.setPm(result.get("PM"));
            response.setOrderId(result.get("ORDERID"));
            response.setCurrency(result.get("CURRENCY"));
            response.setAmount(result.get("AMOUNT"));
            response.setPayId(result.get("PAYID"));
            response.setAcceptance(result.get("ACCEPTANCE"));
        } else {
            setPaymentErrorResponse(result, response);
        }
        return response;
    }

    /**
     * Set atributes to response
     *
     * @param result XMLParser result containing the response data
     * @param response Response object
     */
    private void setPaymentErrorResponse(HashMap<String, String> result, OPServerResponse response) {
        // STATUS is still required here, while NCERRORPLUS is passed through as it is, even when
        // absent.
        response.setErrorStatus(OPErrorAction.getErrorAction(Integer.parseInt(result.get("STATUS"))));
        response.setNcErrorPlusId(result.get("NCERRORPLUS"));
        // NCERROR and NCSTATUS are optional. A missing or non-numeric value leaves that field
        // unset instead of failing the whole response.
        try {
            response.setNcErrorId(Integer.parseInt(result.get("NCERROR")));
        } catch (NumberFormatException e) {
            // nothing should happen here
        }
        try {
            response.setNcStatusId(Integer.parseInt(result.get("NCSTATUS")));
        } catch (NumberFormatException e) {
            // nothing should happen here
        }
    }

    /**
     * Send the request matching the pay type of the pay data
     *
     * @param payData PayData object
     * @param credentials Credentials
     * @param context Activity context
     * @throws ClientProtocolException ClientProtocolException
     * @throws IOException IOException
     * @throws SAXException SAXException
     * @throws ParserConfigurationException ParserConfigurationException
     */
    public OPServerResponse sendRequest(OPPayData payData, OPCredentials credentials, Context context,
                                        String encoding) throws ClientProtocolException, IOException, SAXException,
            ParserConfigurationException, NoSuchAlgorithmException {
        HashMap<String, String> result;
        // Must be set before any request is built. doRequest uses it to choose HTML or XML
        // parsing, and getResponse uses it to treat a PostFinance alias reply as WEB_AUTH. It is
        // instance state that lives on through these helper calls.
        _paymethodIsPostFinance = (payData.getCard().getBrand() == OPBrand.POSTFINANCE);

        switch (payData.getPayType()) {
            case NewPayment:
                result = getResultNewPayment(payData, credentials, context, encoding);
                break;
            case PaymentWithAlias:
                result = getResultAliasPayment(payData, credentials, context, encoding);
                break;
            case NewAlias:
                result = getResultNewAlias(payData, credentials, context, encoding);
                break;
            default:
                result = null;
                Log.e(TAG, "sendRequest getActionType error:" + payData.getPayType());
                break;
        }
        OPServerResponse retval = getResponse(result, payData, encoding);

        // Only NewAlias and PaymentWithAlias replies with status OK get card data added from
        // payData.
        if (wasAliasRequest(payData) && retval.getStatus() == OPActionStatus.OK) {
            // For NewAlias the masked card and alias decoded from the server reply are kept.
            // Otherwise they are taken from the local card, since the PaymentWithAlias branch of
            // getResponse does not fill them.
            if (!wasAliasGenerationRequest(payData) &&
                    (!_paymethodIsPostFinance || payData.getInitialPayType() != OPPayType.NewPayment)) {
                // not when the alias has just been created, nor for PostFinance payments started as NewPayment
                retval.setMaskedCard(payData.getCard().getCatenatedCardNumber());
                retval.setAlias(payData.getCard().getAlias());
            }
            addCardDetailsToResponse(retval, payData);
        }

        // For PostFinance, set the action type back to the initial pay type
        if (_paymethodIsPostFinance) {
            // A PostFinance payment is reported under its initial pay type both after a successful
            // alias payment and after any failure. In every other case the action type stays as
            // getResponse set it.
            if (payData.getPayType() == OPPayType.PaymentWithAlias && retval.getStatus() == OPActionStatus.OK) {
                retval.setActionType(payData.getInitialPayType());
            }
            // also in the failure case
            else if (retval.getStatus() == OPActionStatus.FAILD) {
                retval.setActionType(payData.getInitialPayType());
            }
        }

        return retval;
    }

    private boolean wasAliasGenerationRequest(OPPayData payData) {
        return payData.getPayType() == OPPayType.NewAlias;
    }

    private boolean wasAliasRequest(OPPayData payData) {
        return payData.getPayType() == OPPayType.NewAlias || payData.getPayType() == OPPayType.PaymentWithAlias;
    }

    private void addCardDetailsToResponse(OPServerResponse retval, OPPayData payData) {
        retval.setCardHolder(payData.getCard().getCardHolder());
        retval.setExpireDate(payData.getCard().getExpiryDate());
        retval.setAddress(payData.getCard().getAddress());
        retval.setCity(payData.getCard().getCity());
        retval.setZip(payData.getCard().getZip());
    }

    /**
     * Get the result hash map for payment with an alias
     *
     * @param payData PayData object
     * @param credentials Credentials
     * @param context Activity context
     * @return HashMap<String, String> HashMap with the result
     * @throws ClientProtocolException ClientProtocolException
     * @throws IOException IOException
     * @throws SAXException SAXException
     * @throws ParserConfigurationException ParserConfigurationException
     */
    private HashMap<String, String> getResultAliasPayment(OPPayData payData, OPCredentials credentials,
                                                          Context context, String encoding) throws ClientProtocolException, IOException,
            SAXException, ParserConfigurationException {
        HashMap<String, String> hm;
        // _cardNumberChanged is passed on only for alias payments; it stays at its last set value
        // across calls on this instance.
        switch (payData.getCard().getPaymentType()) {
            case CreditCard:
                hm = OPPrepareSendData.prepareAliasPaymentCreditCard(payData, credentials, context, encoding,
                        _cardNumberChanged);
                break;
            case DebitCardDE:
            case DebitCardAT:
            case DebitCardNL:
                hm = OPPrepareSendData.prepareAliasPaymentDebitCard(payData, credentials, context, encoding,
                        _cardNumberChanged);
                break;
            default:
                hm = null;
                Log.e(TAG, "getResultAliasPayment unknown payment type");
                break;
        }

        if (null != hm) {
            // Payments and alias payments do not handle redirects; only the alias gateway does.
            return doRequest(OPConstants.SERVICE_PATH_ORDER_REQUEST, mapToHttpParams(hm), encoding, false);
        }
        return null;
    }

    /**
     * Get the result hash map for new payment
     *
     * @param payData PayData object
     * @param credentials Credentials
     * @param context Activity context
     * @return HashMap<String, String> HashMap with the result
     * @throws ClientProtocolException ClientProtocolException
     * @throws IOException IOException
     * @throws SAXException SAXException
     * @throws ParserConfigurationException ParserConfigurationException
     */
    private HashMap<String, String> getResultNewPayment(OPPayData payData, OPCredentials credentials, Context context,
                                                        String encoding) throws ClientProtocolException, IOException, SAXException,
            ParserConfigurationException, NoSuchAlgorithmException {
        HashMap<String, String> hm;
        switch (payData.getCard().getPaymentType()) {
            case CreditCard:
                hm = OPPrepareSendData.prepareNewPaymentCreditCard(payData, credentials, context, encoding);
                break;
            case DebitCardDE:
            case DebitCardAT:
            case DebitCardNL:
                hm = OPPrepareSendData.prepareNewPaymentDebitCard(payData, credentials, context, encoding);
                break;
            default:
                hm = null;
                Log.e(TAG, "getResultNewPayment unknown payment type");
                break;
        }

        if (null != hm) {
            return doRequest(OPConstants.SERVICE_PATH_ORDER_REQUEST, mapToHttpParams(hm), encoding, false);
        }
        return null;
    }

    /**
     * Get the result hash map for new alias
     *
     * @param payData PayData object
     * @param credentials Credentials
     * @param context Activity context
     * @return HashMap<String, String> HashMap with the result
     * @throws ClientProtocolException ClientProtocolException
     * @throws IOException IOException
     * @throws SAXException SAXException
     * @throws ParserConfigurationException ParserConfigurationException
     */
    private HashMap<String, String> getResultNewAlias(OPPayData payData, OPCredentials credentials, Context context,
                                                      String encoding) throws ClientProtocolException, IOException, SAXException,
            ParserConfigurationException, NoSuchAlgorithmException {
        HashMap<String, String> hm;
        switch (payData.getCard().getPaymentType()) {
            case CreditCard:
                hm = OPPrepareSendData.prepareNewAliasCreditCard(payData, credentials, context, encoding);
                break;
            case DebitCardDE:
            case DebitCardAT:
            case DebitCardNL:
                hm = OPPrepareSendData.prepareNewAliasDebitCard(payData, credentials, context, encoding);
                break;
            default:
                hm = null;
                Log.e(TAG, "getResultNewAlias unknown payment type:" + payData.getCard().getPaymentType());
                break;
        }
        if (null != hm) {
            return doRequest(OPConstants.SERVICE_PATH_ALIAS_GATEWAY, mapToHttpParams(hm), encoding, true);
        }
        return null;
    }

    /**
     * Get the result hash map for payment check
     *
     * @param payData PayData object
     * @param paymentId PAYID of a payment
     * @param credentials Credentials
     * @param context Activity context
     * @return HashMap<String, String> HashMap with the result
     * @throws ClientProtocolException ClientProtocolException
     * @throws IOException IOException
     * @throws SAXException SAXException
     * @throws ParserConfigurationException ParserConfigurationException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     */
    private HashMap<String, String> getResultPaymentCheck(OPPayData payData, String paymentId,
                                                          OPCredentials credentials, Context context, String encoding) throws ClientProtocolException,
            IOException, SAXException, ParserConfigurationException, NoSuchAlgorithmException {
        HashMap<String, String> hm = OPPrepareSendData.prepareCheckPayment(payData, paymentId, credentials, context, encoding);
        if (null != hm) {
            return doRequest(OPConstants.SERVICE_PATH_ORDER_INFO, mapToHttpParams(hm), encoding, false);
        }
        return null;
    }

    /**
     * Do the request to server
     *
     * @param query Path under the server url for the query
     * @param params Parameter in the body
     * @param handleRedirect Indicate if redirects should automatically be handled
     * @return HashMap<String, String> HashMap with the result
     * @throws ClientProtocolException ClientProtocolException
     * @throws IOException IOException
     * @throws SAXException SAXException
     * @throws ParserConfigurationException ParserConfigurationException
     */
    private HashMap<String, String> doRequest(String query, List<NameValuePair> params, String encoding,
                                              boolean handleRedirect) throws ClientProtocolException,
            IOException, SAXException, ParserConfigurationException {
        Log.d(TAG, "doRequest: query=" + query);

        // Cleared for every request because only the redirect handler sets it. While it stays
        // false, the response body is parsed below. Once the handler sets it, _result already
        // holds the redirect parameters.
        _isRedirect = false;

        // Compared without regard to case against the alias gateway path; the result only matters
        // together with the PostFinance flag when choosing how to parse.
        boolean isAliasRequest = query.equalsIgnoreCase(OPConstants.SERVICE_PATH_ALIAS_GATEWAY);

        HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        DefaultHttpClient client = new DefaultHttpClient();

        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        registry.register(new Scheme("http", socketFactory, 80));
        // A new client and single-connection manager are built for every call, so no connection is
        // reused between requests.
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        // httpClient is created with the params object of client, so the content charset set on
        // client.getParams() below also applies to httpClient.
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

        if (handleRedirect) {
            // Only alias gateway calls pass true; their results arrive as a redirect whose
            // Location carries the parameters.
            setRedirectHandler(httpClient);
        }

        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        // The backend of the current request, read when it is sent.
        final String url = OPActivity.isProduction ? OPConstants.URL_PROD : OPConstants.URL_TEST;
        final HttpPost httpPost = new HttpPost(url + query);

        UrlEncodedFormEntity entity = null;
        // Without an encoding the form body uses the library's default charset, and no content
        // charset parameter is set.
        if (notEmpty(encoding)) {
            client.getParams().setParameter("http.protocol.content-charset", encoding);
            entity = new UrlEncodedFormEntity(params, encoding);
        } else {
            entity = new UrlEncodedFormEntity(params);
        }

        httpPost.setEntity(entity);

        HttpResponse response = httpClient.execute(httpPost);

        // After a captured redirect the body of the 3xx response is not read, and doRequest
        // returns the map built from the Location query instead.
        if (!_isRedirect) {
            // PostFinance returns HTML on alias requests, so we have to read the response
            // like pure HTML and cannot parse it as xml
            if (_paymethodIsPostFinance && isAliasRequest) {
                _result = parseHTML(response.getEntity());
            } else {
                _result = parseXML(response.getEntity());
            }
        }

        Log.v(TAG, "'request' respond=" + _result.toString());
        return _result;
    }

    /**
     * Configure the http client to manage redirects manually
     *
     * @param httpClient Instance of a Http Client
     */
    private void setRedirectHandler(DefaultHttpClient httpClient) {
        httpClient.setRedirectHandler(new DefaultRedirectHandler() {
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                if (response.getHeaders("Location").length > 0) {
                    _isRedirect = true;

                    // get the location string with parameters
                    String uri = response.getHeaders("Location")[0].getValue();

                    // split to get only the parameters
                    String params = uri.substring(uri.indexOf("?") + 1);

                    // split to distinct the parameters
                    String[] paramList = params.split("&");

                    HashMap<String, String> hm = new HashMap<String, String>();

                    // split again to distinct key and value
                    for (String parameter : paramList) {
                        String[] key_value = parameter.split("=");
                        // Pairs without '=' are dropped, and so are values that themselves contain
                        // '='. Keys are upper-cased so lookups such as "STATUS" and "ALIAS" match,
                        // giving {STATUS=5, ALIAS=abc} for the example above. Values stay as
                        // written in the URI, still percent-encoded.
                        if (key_value.length == 2) {
                            hm.put(key_value[0].toUpperCase(), key_value[1]);
                        }
                    }
                    _result = hm;
                } else {
                    // A redirect without a Location header yields an empty map, so any later read
                    // of STATUS finds no value.
                    _result = new HashMap<String, String>();
                }
                // Returning false stops the client from following the redirect, so execute()
                // returns the redirect response itself.
                return false;
            }
        });
    }

    /**
     * Check whether the String parameter is not empty
     *
     * @param aString String
     * @return boolean
     */
    private boolean notEmpty(String aString) {
        return (aString != null && aString.length() > 0);
    }

    /**
     * Parse XML Response and give result in a hash map
     *
     * @param httpEntity HttpEntity
     * @return HashMap<String, String> HashMap containing the result
     * @throws SAXException SAXException
     * @throws IOException IOException
     * @throws ParserConfigurationException ParserConfigurationException
     */
    private HashMap<String, String> parseXML(HttpEntity httpEntity) throws SAXException,
            IOException, ParserConfigurationException {
        HashMap<String, String> result = new HashMap<String, String>();

        OPXMLParser parser = new OPXMLParser();
        String xml = EntityUtils.toString(httpEntity);

        // An empty or blank body gives an empty map rather than a parse error.
        if (xml == null || xml.trim().length() == 0) {
            // result is empty
            return result;
        }

        Document doc = parser.getDomElement(xml); // getting DOM element
        Element rootElement = doc.getDocumentElement();

        NamedNodeMap attributes = rootElement.getAttributes();

        // get all the attribute in ncresponse(root) element
        for (int i = 0; i < attributes.getLength(); i++) {
            Node node = attributes.item(i);
            // put attribute
            result.put(node.getNodeName().toUpperCase(), node.getNodeValue());
            // check if the current node has childs
            if (node.hasChildNodes()) {
                // the child node list, read as a node
                Node childNode = (Node) node.getChildNodes();
                result.put(childNode.getNodeName().toUpperCase(), childNode.getNodeValue());
            }
        }

        // For PostFinance the html answer is extracted from the ncresponse element
        NodeList nl = doc.getElementsByTagName("ncresponse");
        // HTML_ANSWER is put once per ncresponse element, so with several elements the last one
        // wins. It is put even when that element has no such value.
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            result.put("HTML_ANSWER", parser.getValue(e, "HTML_ANSWER"));
        }

        return result;
    }

    /**
     * When performing alias requests on PostFinance the server returns HTML. It is kept as HTML_ANSWER.
     *
     * @param entity response entity
     * @return result
     * @throws IOException
     */
    private HashMap<String, String> parseHTML(HttpEntity entity) throws IOException {
        HashMap<String, String> result = new HashMap<String, String>();
        String html = EntityUtils.toString(entity);
        result.put("HTML_ANSWER", html);
        return result;
    }

    /**
     * Transform a HashMap to a List of NameValuePair
     *
     * @param map HashMap containing a number of keys and values
     * @return List<NameValuePair> List of name value pairs of the input data
     */
    private List<NameValuePair> mapToHttpParams(Map<String, String> map) {
        List<NameValuePair> result = new ArrayList<NameValuePair>(map.size());

        // Parameters follow HashMap iteration order, not insertion order, so their order in the
        // request body is unspecified.
        for (String key : map.keySet()) {
            result.add(new BasicNameValuePair(key, map.get(key)));
        }
        return result;
    }

    /**
     * Check payment from a previous payment process
     *
     * @param payData PayData object
     * @param paymentId PAYID from a previous payment process
     * @return OPServerResponse Response
     */
    public OPServerResponse sendPaymentCheck(OPPayData payData, String paymentId, OPCredentials credentials,
                                             Context context, String encoding) throws ClientProtocolException, IOException, SAXException,
            ParserConfigurationException, NoSuchAlgorithmException {
        // Unlike sendRequest, this path always adds the card details from payData, whatever the
        // returned status.
        HashMap<String, String> result = getResultPaymentCheck(payData, paymentId, credentials, context, encoding);
        OPServerResponse retval = getResponsePaycheck(result, payData, encoding);

        // The order info reply is not read for an alias, so it is copied from the local card for
        // alias pay types.
        if (wasAliasRequest(payData)) {
            retval.setAlias(payData.getCard().getAlias());
        }
        addCardDetailsToResponse(retval, payData);

        return retval;
    }
}
