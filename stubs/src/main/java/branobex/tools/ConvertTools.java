// Stand-in for the host platform's conversion helpers (branobex.tools.ConvertTools).
package branobex.tools;

import java.io.UnsupportedEncodingException;

public class ConvertTools {
    public static String convertToBase64StringFromString(String s, String charset) throws UnsupportedEncodingException {
        if (s == null) return null;
        return Base64.encodeBytes(s.getBytes(charset == null ? "UTF-8" : charset));
    }
}
