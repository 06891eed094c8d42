/*
 * Builds AWS Signature Version 4 headers for a single request. The Builder holds the keys and
 * request parts, and getHeaders reads them each time it is called. Each call takes a fresh UTC
 * timestamp, builds the canonical request and the string to sign, derives the day-scoped signing
 * key, and returns the given headers plus x-amz-date and Authorization. The headers and query maps
 * must both be set, because getHeaders iterates over both of them.
 */
package eldevan.connector.aws;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * AWS Signature Version 4 for one request: the headers to send (the given ones, x-amz-date and
 * Authorization) for the method, URI, sorted query parameters, signed headers and payload.
 */
public class AWSV4Auth {

    /**
     * The builder itself is kept, not copied, so later setter calls on it change the next
     * getHeaders result.
     */
    private final Builder b;

    private AWSV4Auth(Builder b) {
        this.b = b;
    }

    public static class Builder {
        private final String accessKey, secretKey;
        private String region, service, method, uri, payload;
        private TreeMap<String, String> query, headers;

        public Builder(String accessKey, String secretKey) {
            this.accessKey = accessKey;
            this.secretKey = secretKey;
        }

        public Builder regionName(String v) { region = v; return this; }
        public Builder serviceName(String v) { service = v; return this; }
        public Builder httpMethodName(String v) { method = v; return this; }
        public Builder canonicalURI(String v) { uri = v; return this; }
        /**
         * A TreeMap keeps the parameters sorted by name, the order the canonical query needs.
         */
        public Builder queryParametes(TreeMap<String, String> v) { query = v; return this; }
        public Builder awsHeaders(TreeMap<String, String> v) { headers = v; return this; }
        public Builder payload(String v) { payload = v; return this; }
        public AWSV4Auth build() { return new AWSV4Auth(this); }
    }

    public Map<String, String> getHeaders() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The timestamp uses the basic ISO form yyyyMMdd'T'HHmmss'Z'; its first eight characters
        // are the day used in the scope and the key.
        String amzDate = f.format(new Date()), day = amzDate.substring(0, 8);
        // Case-insensitive keys make a caller's "X-Amz-Date" get replaced rather than duplicated,
        // and keep the names sorted regardless of case.
        TreeMap<String, String> hdrs = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        hdrs.putAll(b.headers);
        hdrs.put("x-amz-date", amzDate);
        StringBuilder canonHeaders = new StringBuilder(), signed = new StringBuilder();
        for (Map.Entry<String, String> e : hdrs.entrySet()) {
            // Each header becomes a lower-cased "name:value\n" line with the value trimmed; the
            // signed list joins the names with ";", for example "host;x-amz-date".
            canonHeaders.append(e.getKey().toLowerCase()).append(':').append(e.getValue().trim()).append('\n');
            signed.append(signed.length() == 0 ? "" : ";").append(e.getKey().toLowerCase());
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : b.query.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        // An empty or null URI is signed as "/", and a null payload is hashed as the empty string.
        // Because each header line already ends in "\n", the extra "\n" leaves the blank line the
        // format expects.
        String canonical = b.method + "\n" + (b.uri == null || b.uri.isEmpty() ? "/" : b.uri) + "\n" + query + "\n" + canonHeaders + "\n"
            + signed + "\n" + sha256(b.payload == null ? "" : b.payload);
        // The credential scope ties the signature to the day, region and service.
        String scope = day + "/" + b.region + "/" + b.service + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + sha256(canonical);
        byte[] key = hmac(("AWS4" + b.secretKey).getBytes(StandardCharsets.UTF_8), day);
        // The key is chained: HMAC of "AWS4" plus the secret over the day, then over the region,
        // the service and "aws4_request".
        key = hmac(hmac(hmac(key, b.region), b.service), "aws4_request");
        String signature = Hex.encodeHexString(hmac(key, toSign));
        // Added after signing, so Authorization is not one of the signed headers.
        hdrs.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + b.accessKey + "/" + scope + ", SignedHeaders=" + signed
                 + ", Signature=" + signature);
        return hdrs;
    }

    /**
     * Percent-encodes in the form the signature needs: space becomes "%20", "*" becomes "%2A", and
     * "~" stays literal.
     */
    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String sha256(String s) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
