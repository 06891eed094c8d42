// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

public class JCoException extends Exception {
    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() { return group; }

    public String getKey() { return key; }

    public String toString() { return "JCoException (" + group + ") " + key + ": " + getMessage(); }
}
