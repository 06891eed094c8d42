// Stand-in for jt400's com.ibm.as400.access.AS400Message (a message an IBM i command returned).
package com.ibm.as400.access;

public class AS400Message {

    private final String id;
    private final String text;

    public AS400Message(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getID() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return id + " " + text;
    }
}
