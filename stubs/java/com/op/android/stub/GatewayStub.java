/*
 * Stand-in for the payment gateway, an outside server that cannot be reached here. A small HTTPS
 * server on localhost that authorises or refuses each request from the request's own data:
 * merchant login and SHASIGN from gateway.properties, card checks (Luhn, expiry, CVC), and the
 * banks' answers from issuers.csv. Aliases and payments are kept in memory.
 */
package com.op.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts lazily, once, under the class lock, loading its settings, issuer rows and key store, then
 * serving every path on an ephemeral localhost port through handle. The handle method merges the
 * form body and query string into one map with upper-cased keys, then dispatches on the path. The
 * orderdirect and querydirect paths answer as ncresponse XML, while the alias and login forms
 * answer with 302 redirects to URLs taken from the request. Payments and aliases live in shared
 * maps that the synchronized methods guard, and PAYIDs and generated aliases draw from one counter
 * that starts after 3000. A payment left at STATUS 46 stays there until its password is posted to
 * /3ds, which turns it to 5 or 2.
 */
public final class GatewayStub {

    private static final String DIR = System.getProperty("gateway.stub.dir", "stubs");
    private static GatewayStub instance;

    private final Properties settings = new Properties();
    private final Map<String, String[]> issuers = new HashMap<>();
    private final Map<String, Map<String, String>> aliases = new HashMap<>();
    private final Map<String, Map<String, String>> payments = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger(3000);
    private String base;

    /** Starts the stand-in once per JVM on a free port and returns its base URL, ending in '/'. */
    public static synchronized String start() throws Exception {
        if (instance == null) {
            instance = new GatewayStub();
            instance.listen();
        }
        return instance.base;
    }

    private void listen() throws Exception {
        try (InputStream in = new FileInputStream(DIR + "/gateway.properties")) {
            settings.load(in);
        }
        for (String line : Files.readAllLines(Paths.get(DIR, "issuers.csv"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] cols = line.split(";", -1);
                issuers.put(cols[0], cols);
            }
        }
        char[] password = settings.getProperty("KEYSTORE_PASSWORD").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "/keystore.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS server sets up its key exchange groups once per JVM and fails where it
        // meets Conscrypt, which Robolectric installs for the library's side: one group, set up
        // without Conscrypt.
        System.setProperty("jdk.tls.namedGroups", "secp256r1");
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        ssl.createSSLEngine();
        if (conscrypt != null) {
            Security.insertProviderAt(conscrypt, 1);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = form(exchange);
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/orderdirect.asp": xml(exchange, orderDirect(p)); break;
                case "/querydirect.asp": xml(exchange, queryDirect(p)); break;
                case "/alias_gateway.asp": aliasGateway(exchange, p); break;
                case "/3ds": redirect(exchange, secure3d(p)); break;
                case "/postfinance": redirect(exchange, postFinanceLogin(p)); break;
                default: send(exchange, 404, "text/plain", "no such page: " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- orderdirect.asp: new payments and alias payments

    private synchronized Map<String, String> orderDirect(Map<String, String> p) {
        Map<String, String> refusal = checkMerchant(p);
        if (refusal != null) {
            return refusal;
        }
        Map<String, String> card = new HashMap<>();
        String alias = p.get("ALIAS");
        if (alias != null) {
            if (!aliases.containsKey(alias)) {
                return error(0, "50001111", "unknown alias");
            }
            card.putAll(aliases.get(alias));
        }
        putCard(card, p);
        if (alias != null && p.get("CARDNO") != null) {
            aliases.get(alias).put("CARDNO", p.get("CARDNO"));
        }
        String invalid = checkCard(card, p.get("CVC"));
        if (invalid != null) {
            return error(0, "50001090", invalid);
        }
        Map<String, String> pay = new HashMap<>();
        pay.put("orderID", p.get("ORDERID"));
        pay.put("PAYID", String.valueOf(ids.incrementAndGet()));
        pay.put("amount", p.get("AMOUNT"));
        pay.put("currency", p.get("CURRENCY"));
        pay.put("PM", card.get("PM"));
        pay.put("BRAND", card.get("BRAND"));
        pay.put("CARDNO", mask(card.get("CARDNO")));
        String[] issuer = issuers.get(card.get("CARDNO"));
        if (issuer == null || Long.parseLong(p.get("AMOUNT")) > Long.parseLong(issuer[1])) {
            pay.put("STATUS", "2");
            pay.put("NCERROR", "30001001");
        } else if (!"Y".equals(issuer[3])) {
            pay.put("STATUS", "52");
            pay.put("NCERROR", "20002001");
        } else if ("Y".equals(p.get("FLAG3D")) && !issuer[2].isEmpty() && !isPostFinance(card)) {
            pay.put("STATUS", "46");
            pay.put("password", issuer[2]);
            pay.put("ACCEPTURL", p.get("ACCEPTURL"));
            pay.put("DECLINEURL", p.get("DECLINEURL"));
        } else {
            pay.put("STATUS", "5");
            pay.put("ACCEPTANCE", "A" + pay.get("PAYID"));
        }
        pay.put("NCSTATUS", pay.containsKey("NCERROR") ? "3" : "0");
        payments.put(pay.get("PAYID"), pay);
        Map<String, String> answer = answer(pay);
        if ("46".equals(pay.get("STATUS"))) {
            answer.put("HTML_ANSWER", Base64.getEncoder().encodeToString(page3d(pay).getBytes(StandardCharsets.UTF_8)));
        }
        return answer;
    }

    private String page3d(Map<String, String> pay) {
        return "<h3>3-D Secure</h3><p>Amount " + pay.get("amount") + " " + pay.get("currency") + "</p>"
                + "<form method=\"post\" action=\"" + base + "3ds\">"
                + "<input type=\"hidden\" name=\"PAYID\" value=\"" + pay.get("PAYID") + "\"/>"
                + "Password: <input type=\"password\" name=\"PASSWORD\"/>"
                + "<input type=\"submit\" value=\"Confirm\"/></form>";
    }

    /** The 3-D Secure page's form: the issuer's password authorises the payment, any other refuses it. */
    private synchronized String secure3d(Map<String, String> p) {
        Map<String, String> pay = payments.get(p.get("PAYID"));
        if (pay == null || !"46".equals(pay.get("STATUS"))) {
            return "paylib://redirect/exception";
        }
        if (pay.get("password").equals(p.get("PASSWORD"))) {
            pay.put("STATUS", "5");
            pay.put("ACCEPTANCE", "A" + pay.get("PAYID"));
            return pay.get("ACCEPTURL") + "?PAYID=" + pay.get("PAYID") + "&STATUS=5";
        }
        pay.put("STATUS", "2");
        return pay.get("DECLINEURL") + "?PAYID=" + pay.get("PAYID") + "&STATUS=2";
    }

    // ---- querydirect.asp: the state of a payment

    private synchronized Map<String, String> queryDirect(Map<String, String> p) {
        Map<String, String> refusal = checkMerchant(p);
        if (refusal != null) {
            return refusal;
        }
        Map<String, String> pay = payments.get(p.get("PAYID"));
        return pay == null ? error(0, "50001130", "unknown PAYID") : answer(pay);
    }

    // ---- alias_gateway.asp: new aliases, answered by a redirect (or PostFinance's login page);
    // STATUS 0 there is a created alias, STATUS 3 an alias that was not created

    private void aliasGateway(HttpExchange exchange, Map<String, String> p) throws IOException {
        Map<String, String> refusal = checkMerchant(p);
        if (refusal != null) {
            redirect(exchange, p.get("EXCEPTIONURL") + "?STATUS=3&NCERROR=" + refusal.get("NCERROR")
                    + "&NCERRORCARDNO=0&NCERRORCN=0&NCERRORCVC=0");
        } else if (isPostFinance(p)) {
            send(exchange, 200, "text/html", "<h3>PostFinance</h3><form method=\"post\" action=\"" + base
                    + "postfinance\">" + hidden("ACCEPTURL", p) + hidden("EXCEPTIONURL", p) + hidden("ORDERID", p)
                    + "Card number: <input type=\"text\" name=\"CARDNO\"/>"
                    + "Password: <input type=\"password\" name=\"PASSWORD\"/>"
                    + "<input type=\"submit\" value=\"Login\"/></form>");
        } else {
            String invalid = checkCard(p, p.get("CVC"));
            if (invalid != null) {
                boolean number = invalid.contains("number");
                redirect(exchange, p.get("EXCEPTIONURL") + "?STATUS=3&NCERROR=50001090&NCERRORCARDNO="
                        + (number ? "30141001" : "0") + "&NCERRORCN=0&NCERRORCVC="
                        + (invalid.contains("CVC") ? "50001090" : "0") + "&CARDNO=" + enc(mask(p.get("CARDNO"))));
            } else {
                redirect(exchange, p.get("ACCEPTURL") + "?" + newAlias(p));
            }
        }
    }

    /** PostFinance's login page: its card number and password create the alias. */
    private String postFinanceLogin(Map<String, String> p) {
        String[] issuer = issuers.get(p.get("CARDNO"));
        if (issuer == null || issuer[2].isEmpty() || !issuer[2].equals(p.get("PASSWORD"))) {
            return p.get("EXCEPTIONURL") + "?STATUS=3&NCERROR=50001090";
        }
        Map<String, String> card = new HashMap<>(p);
        card.put("ED", issuer[4]);
        card.put("BRAND", "PostFinance Card");
        card.put("PM", "Credit Card");
        return p.get("ACCEPTURL") + "?" + newAlias(card);
    }

    private synchronized String newAlias(Map<String, String> p) {
        String alias = p.get("ALIAS") != null ? p.get("ALIAS") : "AL" + ids.incrementAndGet();
        Map<String, String> card = new HashMap<>();
        putCard(card, p);
        aliases.put(alias, card);
        StringBuilder query = new StringBuilder("ALIAS=" + enc(alias) + "&CARDNO=" + enc(mask(card.get("CARDNO"))));
        for (String key : new String[] {"BRAND", "CN", "ED"}) {
            if (card.get(key) != null) {
                query.append('&').append(key).append('=').append(enc(card.get(key)));
            }
        }
        return query.append("&STATUS=0").toString();
    }

    /** The card fields that a request gives, over those already known. */
    private static void putCard(Map<String, String> card, Map<String, String> p) {
        for (String key : new String[] {"CARDNO", "ED", "CN", "BRAND", "PM"}) {
            if (p.get(key) != null) {
                card.put(key, p.get(key));
            }
        }
    }

    // ---- checks

    /** A wrong merchant login or signature: STATUS 0 with NCERROR; null when both are right. */
    private Map<String, String> checkMerchant(Map<String, String> p) {
        for (String key : new String[] {"PSPID", "USERID", "PSWD"}) {
            if (!settings.getProperty(key).equals(p.get(key))) {
                return error(0, "50001005", "unknown merchant or wrong login");
            }
        }
        return shaSign(p).equals(p.get("SHASIGN")) ? null : error(0, "50001040", "SHASIGN does not match");
    }

    private String shaSign(Map<String, String> p) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("SHASIGN") && !e.getKey().startsWith("_") && !e.getValue().isEmpty()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append(settings.getProperty("PASSPHRASE"));
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(charset(p)))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Card data that no bank would take: a reason, or null. Direct debit needs an account only. */
    private String checkCard(Map<String, String> card, String cvc) {
        String number = card.get("CARDNO");
        if (number == null || number.isEmpty()) {
            return "no card number";
        }
        if (String.valueOf(card.get("PM")).startsWith("Direct Debits")) {
            return null;
        }
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            return "invalid card number";
        }
        String ed = String.valueOf(card.get("ED"));
        if (!ed.matches("\\d{4}")) {
            return "invalid expiry date";
        }
        Calendar now = Calendar.getInstance();
        int month = Integer.parseInt(ed.substring(0, 2));
        int year = 2000 + Integer.parseInt(ed.substring(2));
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return "expired or invalid expiry date";
        }
        if (cvc != null && !cvc.matches("\\d{3,4}")) {
            return "invalid CVC";
        }
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean isPostFinance(Map<String, String> card) {
        return "PostFinance Card".equals(card.get("BRAND"));
    }

    // ---- encoding

    private static Map<String, String> error(int status, String ncError, String text) {
        Map<String, String> answer = new HashMap<>();
        answer.put("STATUS", String.valueOf(status));
        answer.put("NCSTATUS", "5");
        answer.put("NCERROR", ncError);
        answer.put("NCERRORPLUS", text);
        return answer;
    }

    /** The public fields of a payment, as an ncresponse answer. */
    private static Map<String, String> answer(Map<String, String> pay) {
        Map<String, String> answer = new HashMap<>();
        for (String key : new String[] {"orderID", "PAYID", "NCSTATUS", "NCERROR", "ACCEPTANCE", "STATUS", "amount",
                "currency", "PM", "BRAND", "CARDNO"}) {
            answer.put(key, pay.getOrDefault(key, ""));
        }
        return answer;
    }

    private static String mask(String number) {
        return number == null || number.length() < 4 ? number
                : "XXXXXXXXXXXX".substring(0, Math.min(12, number.length() - 4)) + number.substring(number.length() - 4);
    }

    private static String hidden(String name, Map<String, String> p) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(p.get(name)) + "\"/>";
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String enc(String text) {
        return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8);
    }

    private static Charset charset(Map<String, String> p) {
        return Charset.forName(p.getOrDefault("_charset", "ISO-8859-1"));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (body + "&" + (query == null ? "" : query)).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), charset).toUpperCase(),
                        URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        p.remove("_CHARSET");
        p.put("_charset", charset);
        return p;
    }

    private static void xml(HttpExchange exchange, Map<String, String> answer) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><ncresponse");
        for (Map.Entry<String, String> e : answer.entrySet()) {
            if (!e.getKey().equals("HTML_ANSWER")) {
                xml.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            }
        }
        xml.append('>');
        if (answer.containsKey("HTML_ANSWER")) {
            xml.append("<HTML_ANSWER>").append(answer.get("HTML_ANSWER")).append("</HTML_ANSWER>");
        }
        send(exchange, 200, "text/xml", xml.append("</ncresponse>").toString());
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
