// Stand-in for IBM Host Access Class Library's com.ibm.eNetwork.ECL.ECLSession (a 3270 session). There is
// no host here: the session plays the scripted host named by the property SESSION_SCRIPT (a JSON file, see
// ScriptedHost); SESSION_HOST and SESSION_HOST_PORT are kept but nothing is contacted.
package com.ibm.eNetwork.ECL;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ECLSession extends ECLConnection {

    private final Properties props;
    private final List<ECLCommNotify> listeners = new ArrayList<ECLCommNotify>();
    private ECLPS ps;
    private boolean started;

    public ECLSession(Properties props) throws ECLErr {
        this.props = props;
        if (props.getProperty("SESSION_SCRIPT") == null)
            throw new ECLErr("SESSION_SCRIPT is not set: the scripted host needs its script file.");
    }

    public void RegisterCommEvent(ECLCommNotify notify, boolean initialEvent) {
        listeners.add(notify);
    }

    public void StartCommunication() {
        try {
            ps = new ECLPS(new ScriptedHost(props.getProperty("SESSION_SCRIPT")));
            started = true;
            for (ECLCommNotify n : listeners) n.NotifyEvent(this, true);
        } catch (ECLErr e) {
            for (ECLCommNotify n : listeners) n.NotifyError(this, e);
        }
    }

    public boolean IsCommStarted() {
        return started;
    }

    public ECLOIA GetOIA() {
        return new ECLOIA(ps);
    }

    public ECLPS GetPS() {
        return ps;
    }

    public void StopCommunication() {
        if (ps != null) ps.stop();
        started = false;
        for (ECLCommNotify n : listeners) {
            n.NotifyEvent(this, false);
            n.NotifyStop(this, 0);
        }
    }
}
