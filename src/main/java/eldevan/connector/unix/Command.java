package eldevan.connector.unix;

/**
 * A shell command line to run on the UNIX host.
 */
public class Command {

    private String commandString;

    public Command(String commandString) {
        this.commandString = commandString;
    }

    public String getCommandString() {
        return commandString;
    }

    public void setCommandString(String commandString) {
        this.commandString = commandString;
    }
}
