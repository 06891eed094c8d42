// Stand-in for IBM Host Access Class Library's com.ibm.eNetwork.ECL.ECLOIA (the operator information area).
package com.ibm.eNetwork.ECL;

public class ECLOIA {

    private final ECLPS ps;

    ECLOIA(ECLPS ps) {
        this.ps = ps;
    }

    /** The scripted host answers each key at once, so input is inhibited only while it is not connected. */
    public boolean WaitForInput(int timeout) {
        return ps.isConnected();
    }
}
