/*
 * Builds, signs and sends one form-encoded request and returns the parsed JSON reply. The
 * constructor splits the host into the base URL used for sending, the lower-cased authority used
 * for signing, and the full path. Parameters collect in a sorted map, and canonParams turns them
 * into the same encoded string both for the signature and for the query or body that is sent. Call
 * signRequest after the last addParam and before executeRequest, because it fixes the Date and
 * Authorization values that executeRequest sends.
 */
package eldevan.connector.Duo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

/**
 * One signed call to the Duo Admin API: the parameters go in the query (GET, DELETE) or the form
 * body (POST); the request is signed with HMAC-SHA1 of the date, method, host, path and the sorted
 * parameters, sent as Basic auth of the integration key and the signature. The host is a name
 * (https is used) or a base URL with its scheme.
 */
public class Http {

    /**
     * Upper-cased once, so the signed string and the POST/PUT check in executeRequest both see the
     * same form whatever case the caller passed.
     */
    private final String method;
    private final String base;
    private final String host;
    private final String path;
    /**
     * Kept sorted by name, which is the order the canonical string needs; adding a name twice
     * keeps only the last value.
     */
    private final Map<String, String> params = new TreeMap<String, String>();
    /**
     * Both stay null until signRequest runs; executeRequest sends them as they are.
     */
    private String date;
    private String authorization;

    public Http(String method, String host, String uri) {
        this.method = method.toUpperCase();
        URL url;
        try {
            url = new URL(host.contains("://") ? host : "https://" + host);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException("Bad Duo API host " + host, e);
        }
        // Scheme plus authority, which keeps any explicit port, is the prefix of the URL that is
        // actually opened.
        this.base = url.getProtocol() + "://" + url.getAuthority();
        this.host = url.getAuthority().toLowerCase();
        this.path = url.getPath().replaceAll("/$", "") + uri;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * The canonical string is the date, method, host, path and parameter string joined by
     * newlines; its HMAC-SHA1 under skey, as hex, is paired with ikey as "ikey:hex" and
     * Base64-encoded for Basic auth.
     */
    public void signRequest(String ikey, String skey) throws Exception {
        // Locale.US keeps day and month names in English whatever the default locale is, and the
        // UTC zone makes Z print +0000.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = format.format(new Date());
        String canon = date + "\n" + method + "\n" + host + "\n" + path + "\n" + canonParams();
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(skey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String sig = Hex.encodeHexString(mac.doFinal(canon.getBytes(StandardCharsets.UTF_8)));
        authorization = "Basic " + java.util.Base64.getEncoder()
            .encodeToString((ikey + ":" + sig).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the request; the reply {"stat": "OK", "response": ...}, else an exception naming the status. */
    public JSONObject executeRequest() throws Exception {
        // Rebuilt from the same map, so it matches the signed string as long as no parameter was
        // added after signing.
        String query = canonParams();
        boolean inBody = "POST".equals(method) || "PUT".equals(method);
        HttpURLConnection con = (HttpURLConnection) new URL(base + path
            + (!inBody && !query.isEmpty() ? "?" + query : "")).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Date", date);
        con.setRequestProperty("Authorization", authorization);
        if (inBody) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        // At status 400 and above the body comes from the error stream, which can be null; the
        // check below then leaves the body empty.
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        String body = bytes.toString(StandardCharsets.UTF_8.name());
        // A body that is not a JSON object, such as an HTML error page, becomes an empty object,
        // so stat is "" and the raw body ends up in the exception message.
        JSONObject reply = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        // A 2xx reply still fails when stat is not "OK", for example status 200 with
        // {"stat":"FAIL"}.
        if (status >= 300 || !"OK".equals(reply.optString("stat"))) {
            throw new Exception("Duo " + method + " " + path + " failed: " + status + " "
                + reply.optString("message", body) + (reply.has("message_detail") ? " (" + reply.optString("message_detail") + ")" : ""));
        }
        return reply;
    }

    /**
     * Joins encoded name=value pairs with "&" in name order: {username:"a b", limit:"10"} gives
     * "limit=10&username=a%20b"; an empty map gives "".
     */
    private String canonParams() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * Turns URLEncoder's form encoding into percent encoding: "a b*~" becomes "a%20b%2A~". A
     * literal "+" is already "%2B" before the replace, so only encoded spaces change.
     */
    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
