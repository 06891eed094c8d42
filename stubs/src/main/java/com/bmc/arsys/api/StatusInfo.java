// Stand-in for the Remedy AR System Java API (com.bmc.arsys.api, not served by any registry): the
// called classes and members only, keeping entries per form in memory (see ARServerUser).
package com.bmc.arsys.api;

public class StatusInfo {

    private final long messageNum;
    private final String messageText;

    public StatusInfo(long messageNum, String messageText) {
        this.messageNum = messageNum;
        this.messageText = messageText;
    }

    public long getMessageNum() {
        return messageNum;
    }

    public String getMessageText() {
        return messageText;
    }

    @Override
    public String toString() {
        return "ERROR (" + messageNum + "): " + messageText;
    }
}
