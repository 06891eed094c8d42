// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.client;

/** Sees each request sent and each response received, as XML. */
public interface SOAPMonitor {
	void addListener(SOAPMonitorListener listener);
	void removeListener(SOAPMonitorListener listener);
	void send(String payload);
	void receive(String payload);
	void trace(String payload);
}
