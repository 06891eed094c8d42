package com.rsa.authn.data;

/** Stand-in for the vendor admin API bean AbstractParameterDTO: plain properties (stored by standin.rsa.RsaStore). */
public class AbstractParameterDTO
{
    private String value;
    private String promptKey;
    public String getValue() { return value; }
    public void setValue(String v) { value = v; }
    public String getPromptKey() { return promptKey; }
    public void setPromptKey(String v) { promptKey = v; }
}

