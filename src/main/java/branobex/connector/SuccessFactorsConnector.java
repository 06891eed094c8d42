package branobex.connector;

import connector.common.Util;

import java.util.Map;

import eldevan.ConnectorServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.successfactors.IMSFExceptionHandlerService;
import branobex.connector.successfactors.SFExceptionHandlerService;
import branobex.connector.successfactors.SFFactory;
import branobex.connector.successfactors.SuccessFactorsConnectorImpl;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Class extends {@link AbstractConnector} contract to provide success factor
 * connectivity to Branobex IIQ to perform operations get account, test connection,
 * aggregation and provisioning to branobex.object.Application .
 *
 */
public class SuccessFactorsConnector extends AbstractConnector {
	
	/**
	 * Object of Apache Log Factory class
	 */
	private static Log log = LogFactory.getLog(SuccessFactorsConnector.class);
	/**
	 * Object of branobex.object.Application class
	 */
	private Application app;
	/**
	 * Object of branobex.connector.successfactors.SFFactory
	 */
	SFFactory sfFactory;
	/**
	 * Object of branobex.connector.AbstractConnector class
	 */
	AbstractConnector sfObj;
	/**
	 * Object of branobex.connector.successfactors.IMSFExceptionHandlerService class
	 */
	private IMSFExceptionHandlerService sfExceptionHandler;
	
	/**
	 * Constructor: Returns the object of branobex.connector.SuccessFactorsConnector class
	 * and assigns the object of Application to class level variables.
	 * 
	 * @param application Object of {@link Application}
	 */
	public SuccessFactorsConnector(Application application){
		// It will invoke the super class connector
		super(application);
		
		// Kept alongside the superclass copy; the factory below receives both the application and
		// this wrapper, so it must run after super().
		this.app = application;
		// Creating object of success factor exception handler service
		this.sfExceptionHandler = new SFExceptionHandlerService();
		// Object of success factor  factory class
		this.sfFactory = new SFFactory(application, this);

		// Picks which implementation the factory builds. A missing or empty "version" attribute
		// falls back to "1.0", so an application without that attribute still gets an
		// implementation.
		String version = (String) getAttribute("version");
		if (Util.isNullOrEmpty(version)) {
			version = "1.0";
		}
		// class implementation on the basis of the version
		this.sfObj = this.sfFactory.getSuccessFactorConnectorImpl(version);
		
	}
	
	/**
	 * Returns the object of SuccessFactorsConnectorImpl class.
	 * 
	 * @return Object of SuccessFactorsConnectorImpl
	 */
	public SuccessFactorsConnectorImpl getImplObject() {
		// Throws ClassCastException if the factory returned an AbstractConnector that is not a
		// SuccessFactorsConnectorImpl.
		return (SuccessFactorsConnectorImpl) this.sfObj;
	}
	
	/**
	 * Sets connector services
	 * 
	 * @param connServices Object of {@link ConnectorServices}
	 */
	public void setConnectorServices(ConnectorServices connServices) {
		// Both the wrapper and the delegate need the services, because every operation below runs
		// on sfObj, not on this instance.
		super.setConnectorServices(connServices);
		this.sfObj.setConnectorServices(connServices);
	}
	
	/**
	 * Perform Test connection to SaaS instance
	 */
	public void testConfiguration() throws ConnectorException{
		//Object of LoggerUtil class for searching the logs of specific operation type
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		// Failures from the delegate go to the exception handler tagged TESTCONNECTION; whatever
		// the handler does decides what the caller sees.
		try{
			 
			//Calling test connection
			this.sfObj.testConfiguration();
			
		}catch (Exception e){
			// Calling handleException method of sfExceptionHandler service for handling the exception
			this.sfExceptionHandler.handleException(e,
									null, 
									IMSFExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION);
		}
			
	}
	
	/**
	 * Get resource object from SaaS instance
	 * 
	 * @param objectType String value of object type
	 * @param identity Sting value of identity
	 * @param options Map of String,Object objects of options
	 * 
	 * @throws ConnectorException object of thrown exception 
	 * 
	 * @return {@link ResourceObject} resourceObject 
	 */
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws ConnectorException {
		//Object of LoggerUtil class for searching the logs of specific operation type
		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		// Unlike testConfiguration and provision, exceptions here and in iterateObjects are not
		// routed through the exception handler.
		return this.sfObj.getObject(objectType, identity, options);
	}
	
	/**
	 * Iterate objects from SaaS instance
	 * 
	 * @param objectType String value of object type.
	 * @param filter {@link Filter} class object 
	 * @param options Map of option values
	 * 
	 * @return {@link CloseableIterator(@link ResourceObject)} recordIterator  
	 * 
	 * @throws ConnectorException object of thrown exception 
	 */
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options) throws ConnectorException {
		//Object of LoggerUtil class for searching the logs of specific operation type
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		// Exceptions from the delegate propagate directly to the caller.
		log.info("Starting aggregation");
		return this.sfObj.iterateObjects(objectType, filter, options);
	}
	
	/**
	 * Provisions object and store results back in the ProvisioningPlan
	 * 
	 * @param plan {@link ProvisioningPlan} to execute
	 * 
	 * @return {@link ProvisioningResult} result
	 */
	public ProvisioningResult provision(ProvisioningPlan plan)
				throws ConnectorException, GeneralException {
		
		//Object of LoggerUtil class for searching the logs of specific operation type
		LoggerUtil.setOperation(LoggerUtil.opModify);
		
		//Object of LoggerUtil class for searching the logs of specific input
		LoggerUtil.setNativeIdentity(plan.getNativeIdentity());
		
		// Object of provisioning result
		ProvisioningResult provisioningResult = new ProvisioningResult();
		//Set the status of result to provisioning result object
		provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		
		// If the delegate throws and the handler returns without throwing, the COMMITTED result
		// built above is what gets returned. A null returned by the delegate is passed on as null.
		log.debug("Starting provisioning for SuccessFactors");
		
		try {
			//Get provisioningResult object from the version specific implementation
			provisioningResult = this.sfObj.provision(plan);
		} catch (Exception e) {
		    //Calling handleException method
			this.sfExceptionHandler.handleException(e, 
					null, 
					IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY);
		}
		
		return provisioningResult;
	}

}
