/*
 * Maps failures from AWS calls and connector configuration into typed ConnectorException
 * subclasses and throws them. handleException sorts the input: a connector exception that already
 * has a detailed error is checked for missing credential settings or rethrown, and everything else
 * goes to prepareException with a comparison string, which is the service error code for
 * AmazonServiceException and the message otherwise. prepareException chooses a path by operation
 * type, handleTestConfigurationException maps known error codes to exception types and suggestion
 * keys, and buildAndThrowException creates, logs and throws the result. Every path ends in a
 * throw, so handleException never returns normally.
 */
package eldevan.connector.aws.serviceimpl;

import com.amazonaws.AmazonServiceException;

import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.connector.aws.service.AWSExceptionHandlerService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class Handles all the exception coming from different part of code.
 *
 */
	public class AWSExceptionHandler implements AWSExceptionHandlerService{
		
		 /**
	     * The logger.
	     */
	    private static Log log = LogFactory.getLog(AWSExceptionHandler.class);
	    
	    /**
	     * This method is used to check for the particular type of the exception and then process the exception for proper message.
	     */
	    @Override
	    public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException
	    {
	       
	        if(ex instanceof ConnectorException && ((ConnectorException)ex).getDetailedError()!=null)
	        {
	         
	            String msg=ex.getMessage();
	            
	            // A message that mentions kid is reported as a missing Access Key ID. This check
	            // runs before the secret check, so a message with both words gives the key ID
	            // error.
	            if(msg.contains("kid"))
	            {
	                throw new InvalidConfigurationException(
	                        "Config attribute 'Access Key ID' is required.", null, null);
	            }
	            else
	            {
	                if (msg.contains("secret"))
	                {
	                    throw new InvalidConfigurationException(
	                            "Config attribute 'Secret Access Key' is required.", null, null);
	                }
	                
	                // Any other ConnectorException with a detailed error passes through unchanged.
	                throw (ConnectorException)ex;
	            }
	        }
	        else
	        {
	            if (ex instanceof AmazonServiceException)
	            {
	                String compareString = extractCompareString((AmazonServiceException) ex);
	                prepareException(ex, nativeIdentity, opType, compareString);
	            }
	            else
	            {
	                prepareException(ex, nativeIdentity, opType, ex.getMessage());
	            }
	        }
	    }
	    public void prepareException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType, String compareString)
	            throws ConnectorException
	    {
	       
	        // A null operation type becomes UNKNOWN, which lands in the default branch and gives a
	        // generic ConnectorException with the aws_default_error key and the native identity
	        // for logging.
	        opType = (null != opType) ? opType : ExceptionOperationTypes.UNKNOWN;
	        switch (opType)
	        {
	            case TESTCONNECTION:
	            {
	                handleTestConfigurationException(ex, compareString, "Test Connection Failed: ");
	                break;
	            }
	            case ITERATE:
	            {
	                // Iteration uses an empty prefix, so the detailed error text is only the root
	                // exception message.
	                handleTestConfigurationException(ex, compareString, "");
	                break;
	            }
	            default:
	                buildAndThrowException(ex, ConnectorException.class, "aws_default_error",
	                        null, null, nativeIdentity);
	        }
	    }
	    
	    /**
	     * This method is used to check for the particular type of the exception.
	     */
	    public void handleTestConfigurationException(Exception ex, String compareString, String operation)
	            throws ConnectorException
	    {
	        
	        // Exact error-code matches are tried first. For example AccessDeniedException does not
	        // equal AccessDenied, so it reaches the contains check below and gets the
	        // different-account suggestion instead. Codes that match nothing, including null, fall
	        // to the generic error.
	        if ("InvalidClientTokenId".equals(compareString)
	                || "SignatureDoesNotMatch".equals(compareString))
	        {
	            buildAndThrowException(ex, InvalidConfigurationException.class, operation, null,
	                "test_conf_aws_tocken_invalid", null);
	        }
	        else if ("AccessDenied".equals(compareString))
	        {
	            buildAndThrowException(ex, InsufficientPermissionException.class,
	                    operation, null,
	                    "test_conf_aws_insufficient_permission", null);
	        }
	        else if(compareString != null && compareString.contains("AccessDeniedException"))
	        {
	            buildAndThrowException(ex, InsufficientPermissionException.class,
	                    operation, null,
	                    "test_conf_aws_user_in_different_account", null);
	        }
	        else
	        {
	            buildAndThrowException(ex, ConnectorException.class, "aws_default_error",
	            null, null, null);
	        }
	    }
	    /**
	     * This method is used to extract the comparator String for different type of exception.
	     * @param ex
	     * @return the comparator string.
	     */
	    public String extractCompareString(AmazonServiceException ex)
	    {
	        return ex.getErrorCode();
	    }
	    /**
	     * Builds an exception of the given type around the root exception, logs it and throws it.
	     */
	    public <T extends ConnectorException> void buildAndThrowException(
	            Exception rootException, Class<T> identifiedExClassType,
	            String errorMessageKey, String exOperationType, String suggestionMessageKey,
	            String nativeIdentity) throws T, ConnectorException
	    {
	        T e = null;
	        try
	        {
	            // Class.newInstance needs an accessible no-argument constructor on the target
	            // type. If creation fails, a plain ConnectorException wrapping that failure is
	            // thrown instead of T.
	            e = identifiedExClassType.newInstance();
	            e.initCause(rootException);
	            if (errorMessageKey != null)
	            {
	                // Every caller in this class passes a null operation type, so the two-argument
	                // setDetailedError is the one used. The stored text is the key as a prefix
	                // followed by the root message, for example Test Connection Failed: followed
	                // by the AWS message.
	                if (exOperationType != null)
	                {
	                    e.setDetailedError(errorMessageKey + rootException.getMessage(),
	                            exOperationType, rootException.getMessage());
	                }
	                else
	                {
	                    e.setDetailedError(errorMessageKey + rootException.getMessage(), rootException.getMessage());
	                }
	            }
	            if (suggestionMessageKey != null)
	            {
	                e.setPossibleSuggestion(suggestionMessageKey);
	            }
	        }
	        catch (InstantiationException | IllegalAccessException objCreateEx)
	        {
	            throw new ConnectorException(
	                    "Failed to instantiate exception object." + objCreateEx.getMessage(),
	                    null, objCreateEx);
	        }
	        // Logging happens before the throw, so each mapped failure is logged here at error
	        // level with the built exception attached.
	        if (log.isErrorEnabled())
	        {
	            if (nativeIdentity != null)
	            {
	                log.error("Error occurred in " + exOperationType + " operation. Native identity: "
	                        + nativeIdentity + ". " + e.getMessage(), e);
	            }
	            else
	            {
	                log.error("Error occurred in " + exOperationType + ". " + e.getMessage(), e);
	            }
	        }

	        throw e;
	    }

}
