package com.rsa80.authn.data;

/** Stand-in for the vendor admin API bean FieldParameterDTO: plain properties (stored by standin.rsa.RsaStore). */
public class FieldParameterDTO extends AbstractParameterDTO
{
}

