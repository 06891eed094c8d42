// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.faults_2012_1;

import org.apache.axis.AxisFault;

public class ExceededUsageLimitFault extends AxisFault {
	public ExceededUsageLimitFault(String faultString) { super(faultString); }
}
