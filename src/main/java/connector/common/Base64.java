package connector.common;

/**
 * Standard Base64 encoding (RFC 4648, with padding).
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
