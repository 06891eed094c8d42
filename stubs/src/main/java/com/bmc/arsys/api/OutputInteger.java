// Stand-in for the Remedy AR System Java API (com.bmc.arsys.api, not served by any registry): the
// called classes and members only, keeping entries per form in memory (see ARServerUser).
package com.bmc.arsys.api;

public class OutputInteger {

    private int value;

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
