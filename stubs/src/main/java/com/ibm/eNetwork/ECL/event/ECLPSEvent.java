// Stand-in for IBM Host Access Class Library's com.ibm.eNetwork.ECL.event.ECLPSEvent (a screen event; type 1
// is a screen update).
package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLPS;

public class ECLPSEvent {

    private final ECLPS ps;
    private final int type;

    public ECLPSEvent(ECLPS ps, int type) {
        this.ps = ps;
        this.type = type;
    }

    public int GetType() {
        return type;
    }

    public ECLPS GetPS() {
        return ps;
    }
}
