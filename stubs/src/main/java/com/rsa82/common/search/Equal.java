package com.rsa82.common.search;

/** Stand-in for the vendor search API's equality comparison type. */
public class Equal
{
}
