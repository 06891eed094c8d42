package com.rsa82.authn.data;

/** Stand-in for the vendor login result message: its key. */
public class MessageDTO
{
    private final String key;

    public MessageDTO(String key) { this.key = key; }

    public String getKey() { return key; }
}
