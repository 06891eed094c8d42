// Stand-in for the Remedy AR System Java API (com.bmc.arsys.api, not served by any registry): the
// called classes and members only, keeping entries per form in memory (see ARServerUser).
package com.bmc.arsys.api;

public class Value {

    private final Object value;

    public Value() {
        this.value = null;
    }

    public Value(String value) {
        this.value = value;
    }

    public Value(int value) {
        this.value = value;
    }

    public Value(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }
}
