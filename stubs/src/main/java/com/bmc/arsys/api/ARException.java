// Stand-in for the Remedy AR System Java API (com.bmc.arsys.api, not served by any registry): the
// called classes and members only, keeping entries per form in memory (see ARServerUser).
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.List;

public class ARException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<StatusInfo> lastStatus = new ArrayList<StatusInfo>();

    public ARException(long messageNum, String messageText) {
        super("ERROR (" + messageNum + "): " + messageText);
        lastStatus.add(new StatusInfo(messageNum, messageText));
    }

    public List<StatusInfo> getLastStatus() {
        return lastStatus;
    }
}
