/*
 * Output holder that a callee fills with a byte array and its length.
 */
package branobex.connector.sm;

public class MsgObject {
	public byte[] data = null;
	public int len = 0;
}
