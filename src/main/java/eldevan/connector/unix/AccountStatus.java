package eldevan.connector.unix;

/**
 * Lock and disable state of an account as read from the host.
 */
public class AccountStatus {

    private boolean lockStatus;
    private boolean disableStatus;

    public boolean getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(boolean lockStatus) {
        this.lockStatus = lockStatus;
    }

    public boolean getDisableStatus() {
        return disableStatus;
    }

    public void setDisableStatus(boolean disableStatus) {
        this.disableStatus = disableStatus;
    }
}
