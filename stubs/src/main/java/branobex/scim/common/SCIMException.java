// Stand-in for the host platform class branobex.scim.common.SCIMException (an error while reading, mapping or writing SCIM data).
package branobex.scim.common;

public class SCIMException extends Exception {

	public SCIMException(String message) {
		super(message);
	}

	public SCIMException(String message, Throwable cause) {
		super(message, cause);
	}

	public SCIMException(Throwable cause) {
		super(cause);
	}
}
