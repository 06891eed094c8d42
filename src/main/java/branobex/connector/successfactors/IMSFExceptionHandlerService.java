package branobex.connector.successfactors;

import branobex.connector.ConnectorException;

/**
 * Interface having enum type to identify different operation.
 */

public interface IMSFExceptionHandlerService {
	/**
	 * This method is responsible to build the exception on the basis of
	 * the exception raised during the given operation and throw it.
	 * 
	 * @param ex
	 * @param nativeIdentity
	 * @param opType
	 * @throws ConnectorException
	 */
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException;

	/**
	 * Each constant's label comes back from toString and is passed on as the operation text;
	 * UNKNOWN, like any unmatched constant, takes the handler's default branch.
	 */
	public enum ExceptionOperationTypes {
		TESTCONNECTION("test configuration"), 
		ITERATE("iterate"), 
		MODIFY("modify"), 
		UNKNOWN("Unknown");

		private final String exceptionOpType;

		ExceptionOperationTypes(String operation) {
			this.exceptionOpType = operation;
		}

		@Override
		public String toString() {
			return exceptionOpType;
		}

	}
}
