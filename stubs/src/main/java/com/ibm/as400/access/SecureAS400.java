// Stand-in for jt400's com.ibm.as400.access.SecureAS400 (a sign-on over TLS; the same stand-in system).
package com.ibm.as400.access;

public class SecureAS400 extends AS400 {

    public SecureAS400(String systemName, String userId, String password) {
        super(systemName, userId, password);
    }

    public SecureAS400(String systemName, String userId, String password, String proxyServer) {
        super(systemName, userId, password, proxyServer);
    }
}
