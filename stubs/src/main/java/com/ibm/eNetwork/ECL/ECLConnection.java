// Stand-in for IBM Host Access Class Library's com.ibm.eNetwork.ECL.ECLConnection (a host connection;
// ECLSession extends it).
package com.ibm.eNetwork.ECL;

public class ECLConnection {
}
