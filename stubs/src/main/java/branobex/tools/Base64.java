// Stand-in for the host platform's Base64 helper (branobex.tools.Base64), on java.util.Base64.
package branobex.tools;

public class Base64 {
    public static byte[] decode(String s) {
        return s == null ? null : java.util.Base64.getMimeDecoder().decode(s);
    }

    public static String encodeBytes(byte[] bytes) {
        return bytes == null ? null : java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
