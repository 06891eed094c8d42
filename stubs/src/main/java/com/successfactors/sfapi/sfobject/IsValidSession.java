// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class IsValidSession {
}
