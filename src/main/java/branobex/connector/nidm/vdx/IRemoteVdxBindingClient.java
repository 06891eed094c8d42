/*
 * Command-line test client that looks up the service definition through JNDI, takes its port stub,
 * points it at an endpoint and calls every remote operation once with fixed sample arguments,
 * printing each result. Each operation has its own helper that catches that call's remote and
 * service exceptions, so a failing call prints a message and the next call still runs. dump turns
 * results into text, recursing into arrays and writing DOM elements as XML. generateElement builds
 * a small random address element from parallel tables.
 */
package branobex.connector.nidm.vdx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IRemoteVdxBindingClient {
	public static void main(String[] args) throws Exception {
		
		// get JNDI reference to service definition
		InitialContext ctx=new InitialContext();
		branobex.connector.nidm.vdx.VdxService service = (branobex.connector.nidm.vdx.VdxService)ctx.lookup("xmlrpc:soap:branobex.connector.nidm.vdx.VdxService");

		// get port from service reference
		branobex.connector.nidm.vdx.IRemoteVdx stub = service.getIRemoteVdxPort();

		// set endpoint address to default value unless overriden from command-line argument
		((javax.xml.rpc.Stub)stub)._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, 
												args.length > 0 ? args[0] : "http://localhost:9090/branobex_connector_nidm_vdx_iremotevdxbinding");

		// invoke each operation
		getVersion(stub);
		getAttribute(stub);
		globalQuery(stub);
		query(stub);
		getAttributes(stub);
	}

	private static void getVersion(branobex.connector.nidm.vdx.IRemoteVdx stub) {
		try {
			GetVersionRequest request = new GetVersionRequest();
			VersionVO result = stub.getVersion();
			// Each output line has the form operation = dumped result and is followed by a blank
			// line that separates the calls.
			System.out.println("getVersion = " + dump(result));
			System.out.println();
		}
		catch (java.rmi.RemoteException ex) {
			System.out.println("error invoking getVersion:" + ex.getMessage());
			// Stack traces are printed only when the DEBUG system property is set, whatever its
			// value.
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
	}

	private static void getAttribute(branobex.connector.nidm.vdx.IRemoteVdx stub) {
		try {
			// The request bean only carries the sample arguments; they are read back through its
			// getters and passed to the stub as separate parameters.
			GetAttributeRequest request = new GetAttributeRequest("hello world", "hello world", "this is a test");
			Attribute result = stub.getAttribute(request.getArg0(), request.getArg1(), request.getArg2());
			System.out.println("getAttribute = " + dump(result));
			System.out.println();
		}
		catch (branobex.connector.nidm.vdx.VdxServiceException ex) {
			System.out.println("error invoking getAttribute:" + ex.getMessage());
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
		catch (java.rmi.RemoteException ex) {
			System.out.println("error invoking getAttribute:" + ex.getMessage());
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
	}

	private static void globalQuery(branobex.connector.nidm.vdx.IRemoteVdx stub) {
		try {
			// The sample StringMap is built from two identical entries, so the request carries a
			// map with duplicate entries.
			GlobalQueryRequest request = new GlobalQueryRequest("ABCDEFG", new StringMap(new StringEntryArray(new StringEntry[] {new StringEntry("this is a test", "ABCDEFG"), new StringEntry("this is a test", "ABCDEFG")})));
			StringArray result = stub.globalQuery(request.getArg0(), request.getArg1());
			System.out.println("globalQuery = " + dump(result));
			System.out.println();
		}
		catch (branobex.connector.nidm.vdx.VdxServiceException ex) {
			System.out.println("error invoking globalQuery:" + ex.getMessage());
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
		catch (java.rmi.RemoteException ex) {
			System.out.println("error invoking globalQuery:" + ex.getMessage());
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
	}

	private static void query(branobex.connector.nidm.vdx.IRemoteVdx stub) {
		try {
			QueryRequest request = new QueryRequest("hello world", new StringArray(new String[] {"hello world", "ABCDEFG"}), "hello world");
			EntityAttributeMap result = stub.query(request.getArg0(), request.getArg1(), request.getArg2());
			System.out.println("query = " + dump(result));
			System.out.println();
		}
		catch (branobex.connector.nidm.vdx.VdxServiceException ex) {
			System.out.println("error invoking query:" + ex.getMessage());
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
		catch (java.rmi.RemoteException ex) {
			System.out.println("error invoking query:" + ex.getMessage());
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
	}

	private static void getAttributes(branobex.connector.nidm.vdx.IRemoteVdx stub) {
		try {
			GetAttributesRequest request = new GetAttributesRequest("ABCDEFG", "qwerty", new StringArray(new String[] {"hello world", "hello world"}));
			AttributeArray result = stub.getAttributes(request.getArg0(), request.getArg1(), request.getArg2());
			System.out.println("getAttributes = " + dump(result));
			System.out.println();
		}
		catch (branobex.connector.nidm.vdx.VdxServiceException ex) {
			System.out.println("error invoking getAttributes:" + ex.getMessage());
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
		catch (java.rmi.RemoteException ex) {
			System.out.println("error invoking getAttributes:" + ex.getMessage());
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
		}
	}

	/**
	 * Renders any value for printing: null becomes the word null, arrays are rendered element by
	 * element, DOM elements become XML text, and everything else uses toString.
	 */
	private static String dump(Object object) {
		// handle null object
		if (object == null)
			return "null";

		// handle arrays
		if (object.getClass().isArray()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("[");
			int length = Array.getLength(object);
			// Each element goes through dump again, so nested arrays are bracketed too; for
			// example, a String array of a and b prints as [a,b] and an empty array prints as [].
			for (int i=0; i<length; ++i) {
				buffer.append(dump(Array.get(object, i)));
				if (i != length-1)
					buffer.append(",");
			}
			buffer.append("]");
			return buffer.toString();
		}

		// handle a DOM element
		if (object instanceof Element) {
			try {
				Element element = (Element)object;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				com.novell.soa.ws.impl.tools.XMLUtil.serializeElement(element, baos);
				return baos.toString();
			}
			catch (IOException ex) {
				// Falls back to toString when writing the element as XML fails.
				return object.toString();
			}
		}
			
		// default is returning string value of the object
		return object.toString();
	}

	// some static tables and functions for building randomized dom element
	private static final String[] _street = new String[] { "42 Palm Tree Ln", "1234 Infinity Loop", "271 Westheimer St" };
	private static final String[] _state = new String[] { "fl", "ca", "tx" };
	private static final String[] _zip = new String[] { "95110", "45098", "01234" };
	private static Element generateElement() {
		try {
			// Picks an index of 0, 1 or 2 and uses it for both tables below, so the zip and state
			// come from the same position; each table must hold at least three entries.
			int random = (int)(Math.random()*3);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			Element address = document.createElement("address");
			document.appendChild(address);
			
			Element zip = document.createElement("zip");
			address.appendChild(zip);
			zip.appendChild(document.createTextNode(_zip[random]));

			Element state = document.createElement("state");
			address.appendChild(state);
			state.appendChild(document.createTextNode(_state[random]));

			// Returns the root address element holding zip then state; any parser or DOM failure
			// returns null instead, with a stack trace only under DEBUG.
			return document.getDocumentElement();
		}
		catch (Exception ex) {
			if (System.getProperty("DEBUG") != null)
				ex.printStackTrace();
			return null;
		}
	}
}
