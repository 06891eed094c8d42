// Stand-in for IBM Host Access Class Library's com.ibm.eNetwork.ECL.ECLCommNotify (connection events).
package com.ibm.eNetwork.ECL;

public interface ECLCommNotify {

    void NotifyEvent(ECLConnection connection, boolean connected);

    void NotifyStop(ECLConnection connection, int reason);

    void NotifyError(ECLConnection connection, ECLErr e);
}
