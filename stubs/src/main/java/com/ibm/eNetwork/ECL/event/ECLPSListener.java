// Stand-in for IBM Host Access Class Library's com.ibm.eNetwork.ECL.event.ECLPSListener (screen events).
package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;

public interface ECLPSListener {

    void PSNotifyEvent(ECLPSEvent evt);

    void PSNotifyStop(ECLPS ps, int reason);

    void PSNotifyError(ECLPS ps, ECLErr err);
}
