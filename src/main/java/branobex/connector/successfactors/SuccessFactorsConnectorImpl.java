/*
 * Connector entry point that delegates every operation to helper objects. testConfiguration,
 * getObject and iterateObjects each build a fresh SuccessFactorsAccountAggregator from app and
 * this connector. provision builds a SuccessFactorsProvisioner and keeps it in _provisionExecutor.
 * The email, phone and username helpers reuse that field, so on a given instance they rely on
 * provision having run first. Email and username failures go to the exception handler service,
 * while phone failures are wrapped in ConnectorException.
 */
package branobex.connector.successfactors;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.SuccessFactorsConnector;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * SuccessFactorsConnector implementation 
 *
 */
public class SuccessFactorsConnectorImpl extends AbstractConnector
{
	private static Log					log					= LogFactory.getLog(SuccessFactorsConnectorImpl.class);

	//~ Instance Fields ------------------------------------------------------

	public Application					app;
	private SuccessFactorsConnector				_successFactorsConn;
	private IMSFExceptionHandlerService	_sfExceptionHandler;
	SuccessFactorsProvisioner 			_provisionExecutor;

	public SuccessFactorsConnectorImpl(Application application, SuccessFactorsConnector successFactorsConnector) {
		super(application);
		// Kept in a field that getApplication returns, rather than read back from the superclass.
		app = application;
		_successFactorsConn = successFactorsConnector;
		// Each connector gets its own exception handler, used by the email and username helpers.
		_sfExceptionHandler = new SFExceptionHandlerService();
	}

	@Override
	public Application getApplication() {
		return app;
	}

	/**
	 * The argument is ignored, so getApplication keeps returning the application given to the
	 * constructor.
	 */
	@Override
	public void setApplication(Application app) {
	}

	@Override
	public void testConfiguration() throws ConnectorException {
		log.info("Checking connection to target system");
		SuccessFactorsAccountAggregator tcExecutor = new SuccessFactorsAccountAggregator(app, this);
		tcExecutor.testConfiguration();
	}
	
	
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
	                                                                                               throws ConnectorException
	{
		SuccessFactorsAccountAggregator tcExecutor = new SuccessFactorsAccountAggregator(app, this);
		return tcExecutor.getObject(objectType, identity, options);

	}

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
	                                                                                                                       throws ConnectorException
	{
		log.info("Starting aggregation");
		SuccessFactorsAccountAggregator aggExecutor = new SuccessFactorsAccountAggregator(app, this);
		// Only the "account" object type is aggregated; any other type is logged and rejected with
		// a ConnectorException.
		if ("account".equals(objectType))
			return aggExecutor.iterateObjects(objectType, filter, options);
		else {
			log.error("Unsupported Exception  :- Aggregation is not supported for the objectType "+ objectType);
			throw new ConnectorException(" Aggregation is not supported for the objectType " + objectType);
		}
	}

	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
		// Each call replaces the previous provisioner, and the helper methods below use whichever
		// one was built most recently.
		_provisionExecutor = new SuccessFactorsProvisioner(app, _successFactorsConn);
		return _provisionExecutor.provision(plan);
	}

	
	
	//~ Methods --------------------------------------------------------------

	public void provisionEmail(String nativeIdentity, boolean isPrimary, Object emailObject, String emailType, Map<String, Object> emailMap) throws ConnectorException, GeneralException {
		try{
			_provisionExecutor.provisionEmail(nativeIdentity,isPrimary,emailObject,emailType);
		}catch(Exception e){
			if(log.isErrorEnabled())
			log.error("Exception occured in handling Object Request. ", e);
		// The failure goes to the handler together with the identity and the MODIFY operation type
		// rather than being thrown here.
		_sfExceptionHandler.handleException(e, nativeIdentity, IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY);
		}
	}

	public void provisionPhone(String nativeIdentity, boolean isPrimary, Object phoneObject, String phoneType, Map<String, Object> phoneMap) throws ConnectorException, GeneralException {
		log.debug("Starting provisioning of phone for SuccessFactors Systems");
		try {
				_provisionExecutor.provisionPhone(nativeIdentity, isPrimary, phoneObject, phoneType);
			
		} catch (Exception e) {
			// Phone failures are wrapped and thrown directly, unlike the email and username paths.
			throw new ConnectorException(e);
		}
	}

	public void provisionUsername(String nativeIdentity, Object usernameObject, Map<String, Object> usernameMap) throws ConnectorException, GeneralException {
		// The object must be a ProvisioningPlan.AttributeRequest whose value is a String, because
		// getValue is cast at the call below.
		ProvisioningPlan.AttributeRequest attributeRequest = (ProvisioningPlan.AttributeRequest)usernameObject;
		// Checked after the cast because casting null succeeds; only the null case is rejected
		// here.
		if(null == attributeRequest){
			throw new ConnectorException("Null usernameObject is provided via rule");
		}
		
		try {
			_provisionExecutor.provisionUsername(nativeIdentity, attributeRequest.getName(),(String)attributeRequest.getValue());
		} catch(Exception e){
			_sfExceptionHandler.handleException(e, nativeIdentity, IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY);
		}
		
	}
}
