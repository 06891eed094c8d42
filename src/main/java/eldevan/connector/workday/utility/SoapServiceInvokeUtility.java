/*
 * Sends an Axis2 ADB request bean as a SOAP call and returns the response body as a separately
 * parsed Axiom element. invokeSoapOperation creates an operation client and chooses a SOAP 1.1 or
 * 1.2 factory through getFactory. It wraps the request in an envelope via toEnvelope, optionally
 * moves a header bean into a header block via addHeader, executes, and reads the incoming message.
 * Beans are serialized under the QName held in their public MY_QNAME field, which is read by
 * reflection.
 */
package eldevan.connector.workday.utility;

import java.util.Iterator;

import javax.xml.namespace.QName;

import eldevan.ConnectorConfig;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.i18n.Messages;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoapServiceInvokeUtility {
	private static Log _log = LogFactory.getLog(SoapServiceInvokeUtility.class);  
	public static  ADBBean getWorkdayCommonHeaderAsPerVersion(final ConnectorConfig config) throws Exception{
		return null;
	} 
	
	public static OMElement invokeSoapOperation(	ADBBean soapRequest,
													ADBBean soapHeader,
													ServiceClient _serviceClient, 
													String operation, 
													String nameSpaceURI,
													String action)  throws Exception{
		MessageContext _messageContext = null;
		OMElement response = null;
		try{
			// The QName built from nameSpaceURI and operation selects the operation; the next
			// options make SOAP faults surface as exceptions rather than as returned envelopes.
			OperationClient _operationClient = _serviceClient.createClient(new QName(nameSpaceURI, operation));
			_operationClient.getOptions().setAction(action);
			_operationClient.getOptions().setExceptionToBeThrownOnSOAPFault(true);
			_operationClient.getOptions().setProperty("whttp:queryParameterSeparator", "&");

			_messageContext = new MessageContext();
			SOAPEnvelope env=null;

			// The SOAP version on the client options selects the envelope factory; an unrecognised
			// version throws from getFactory before anything is sent.
			env = SoapServiceInvokeUtility.toEnvelope(SoapServiceInvokeUtility.getFactory(_operationClient.getOptions().getSoapVersionURI()),
					soapRequest, false,
					new QName(nameSpaceURI, operation));

			env.build();
			if(soapHeader != null) {
				// The header bean must expose a public MY_QNAME field; otherwise
				// NoSuchFieldException is logged and rethrown.
				OMElement omElementHeader = soapHeader.getOMElement((QName)  soapHeader.getClass().getField("MY_QNAME").get(soapHeader),OMAbstractFactory.getOMFactory());
				SoapServiceInvokeUtility.addHeader(omElementHeader, env, false);
			}
			// Headers registered on the ServiceClient are added after the optional header bean.
			_serviceClient.addHeadersToEnvelope(env);
			_messageContext.setEnvelope(env);


			_operationClient.addMessageContext(_messageContext);
			_operationClient.execute(true);

			// After execute returns, the reply is taken from the "In" message context.
			MessageContext _returnMessageContext = _operationClient.getMessageContext("In");
			SOAPEnvelope _returnEnv = _returnMessageContext.getEnvelope();

			// Serializing the first body element and parsing it again gives a separate tree that
			// does not depend on the incoming envelope. An empty body throws NullPointerException
			// here, and parse errors are not in the catch list, so both propagate without being
			// logged.
			response = AXIOMUtil.stringToOM(_returnEnv.getBody().getFirstElement().toString());
		} catch(AxisFault | OMException | IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException f ) {
			// Only the message is logged; the same exception is rethrown unchanged.
			_log.error(f.getMessage());
			throw f;
		}
		finally{
			// Runs whether or not the call succeeded, releasing the sender's transport resources;
			// it is skipped when no outgoing transport was set.
			if (_messageContext != null && _messageContext.getTransportOut() != null) _messageContext.getTransportOut().getSender().cleanup(_messageContext);
		}
		return response;
	}

	/**
	 * Creates a header block with the element's local name and namespace, moves its children into
	 * the block, leaving omElementToadd without children, and then adds its attributes to the
	 * block.
	 */
	protected static void addHeader(OMElement omElementToadd, SOAPEnvelope envelop, boolean mustUnderstand) {
		SOAPHeaderBlock soapHeaderBlock = envelop.getHeader().addHeaderBlock(omElementToadd.getLocalName(), omElementToadd.getNamespace());
		soapHeaderBlock.setMustUnderstand(mustUnderstand);

		OMNode omNode = null;
		Iterator omatributeitr = omElementToadd.getChildren();
		while(omatributeitr.hasNext()){
			omNode = (OMNode) omatributeitr.next();
			// Detaches the child from the source element before it is added to the header block.
			omatributeitr.remove();
			soapHeaderBlock.addChild(omNode);
		}
		omatributeitr = null;
		OMAttribute omatribute = null ;
		Iterator iter = omElementToadd.getAllAttributes();
		while ( iter.hasNext())
		{
			omatribute = (OMAttribute) iter.next();
			soapHeaderBlock.addAttribute(omatribute);
		}
	}
	
	protected static SOAPFactory getFactory(String soapVersionURI) {
		if ("http://schemas.xmlsoap.org/soap/envelope/".equals(soapVersionURI)) {
			return OMAbstractFactory.getSOAP11Factory();
		} else if ("http://www.w3.org/2003/05/soap-envelope".equals(soapVersionURI)) {
			return OMAbstractFactory.getSOAP12Factory();
		}
		// Any other URI, including null, fails with Axis2's localized unknown-SOAP-version
		// message.
		throw new RuntimeException(Messages.getMessage("unknownsoapversion"));
	}

	/**
	 * The bean passed as soapHeader is placed in the body of a default envelope under its
	 * MY_QNAME; ADB serialization errors are wrapped as AxisFault.
	 */
	private static  SOAPEnvelope toEnvelope(SOAPFactory factory, ADBBean soapHeader, boolean optimizeContent, QName methodQName) throws AxisFault, OMException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
		try {
			SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
			emptyEnvelope.getBody().addChild(soapHeader.getOMElement((QName) soapHeader.getClass().getField("MY_QNAME").get(soapHeader), factory));
			return emptyEnvelope;
		} catch (ADBException e) {
			throw AxisFault.makeFault(e);
		}

	}
}
