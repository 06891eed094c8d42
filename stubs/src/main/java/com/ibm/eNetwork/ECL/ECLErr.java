// Stand-in for IBM Host Access Class Library's com.ibm.eNetwork.ECL.ECLErr (an error of the library).
package com.ibm.eNetwork.ECL;

public class ECLErr extends Exception {

    private static final long serialVersionUID = 1L;

    public ECLErr(String message) {
        super(message);
    }

    public String GetMsgText() {
        return getMessage();
    }
}
