// Stand-in for jt400's com.ibm.as400.access.AS400 (a sign-on to an IBM i system). No system is contacted:
// the system name picks the stand-in system of IbmiSystem (user profiles kept in memory).
package com.ibm.as400.access;

public class AS400 {

    private final String systemName;
    private final String userId;
    private final String password;
    private boolean guiAvailable = true;
    private boolean connected;

    public AS400(String systemName, String userId, String password) {
        this.systemName = systemName;
        this.userId = userId == null ? null : userId.toUpperCase();
        this.password = password;
    }

    public AS400(String systemName, String userId, String password, String proxyServer) {
        this(systemName, userId, password);
    }

    IbmiSystem system() throws AS400SecurityException {
        return IbmiSystem.get(systemName);
    }

    IbmiSystem systemQuietly() {
        try {
            return system();
        } catch (AS400SecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String getSystemName() {
        return systemName;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isGuiAvailable() {
        return guiAvailable;
    }

    public void setGuiAvailable(boolean guiAvailable) throws java.beans.PropertyVetoException {
        this.guiAvailable = guiAvailable;
    }

    /** Checks the user and password as a sign-on does. */
    public boolean validateSignon() throws AS400SecurityException, java.io.IOException {
        system().signon(userId, password);
        connected = true;
        return true;
    }

    /** Whether the user and password may sign on. */
    public boolean authenticate(String user, String pwd) throws AS400SecurityException, java.io.IOException {
        system().signon(user == null ? null : user.toUpperCase(), pwd);
        return true;
    }

    /** Changes the signed-on user's own password. */
    public void changePassword(String oldPassword, String newPassword) throws AS400SecurityException, java.io.IOException {
        IbmiSystem s = system();
        try {
            s.signon(userId, oldPassword);
        } catch (AS400SecurityException e) {
            if (e.getReturnCode() != AS400SecurityException.PASSWORD_EXPIRED) throw e;
        }
        synchronized (s) {
            s.profile(userId).put("PASSWORD", newPassword);
            s.profile(userId).put("PWDEXP", "*NO");
        }
        s.save();
    }

    public boolean isConnectionAlive() {
        return connected;
    }

    public void disconnectAllServices() {
        connected = false;
    }
}
