/*
 * Checked error that DecryptString throws when decryption fails.
 */
package branobex.connector.sm;

public class SMException extends Exception {
	public SMException(String message) {
		super(message);
	}
}
