package eldevan.connector.unix;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;

/**
 * Builds the command line of one operation. The command comes from the application setting named after
 * the operation (for example "create.account"), else from the connector's default command names. The
 * command's "flags" (from its command info) name the option that carries an attribute, e.g. comment -c;
 * an attribute without a flag is written as attribute=value, as AIX commands take it. Every value is
 * quoted for the shell; the native identifier goes last.
 */
public class CommandBuilder {

    private final String operation;
    private final String command;
    private final Map<String, String> flags;
    private final Log log;

    @SuppressWarnings("unchecked")
    public CommandBuilder(String operation, ConnectorConfig config, Log log, Map<String, Object> defaultInfo) {
        this.operation = operation;
        this.log = log;
        String cmd = (config != null) ? config.getString(operation) : null;
        if (cmd == null && defaultInfo != null && defaultInfo.get("commandNames") != null)
            cmd = ((Map<String, String>) defaultInfo.get("commandNames")).get(operation);
        if (cmd == null)
            throw new ConnectorException("No command is defined for the operation " + operation, null, null);
        this.command = cmd;
        Map<String, Object> info = (defaultInfo != null && defaultInfo.get("commandInfo") != null)
                ? ((Map<String, Map<String, Object>>) defaultInfo.get("commandInfo")).get(cmd) : null;
        this.flags = (info != null) ? (Map<String, String>) info.get("flags") : null;
    }

    /** The flag the command takes for the attribute, or null. */
    public String getFlag(String attribute) {
        return flags != null ? flags.get(attribute) : null;
    }

    public Command buildCommand() {
        return new Command(command);
    }

    public Command buildCommand(String nativeIdentifier) {
        return buildCommand(nativeIdentifier, null, null);
    }

    /**
     * @param attributes attribute values to pass (a collection is joined with commas)
     * @param key an attribute name to ask for with -a, as in lsuser -a KEY NAME
     */
    public Command buildCommand(String nativeIdentifier, Map<String, Object> attributes, String key) {
        StringBuilder sb = new StringBuilder(command);
        if (key != null)
            sb.append(" -a ").append(key);
        if (attributes != null) {
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                String value = join(e.getValue());
                String flag = getFlag(e.getKey());
                if (flag != null)
                    sb.append(' ').append(flag).append(' ').append(quote(value));
                else
                    sb.append(' ').append(e.getKey()).append('=').append(quote(value));
            }
        }
        if (nativeIdentifier != null)
            sb.append(' ').append(quote(nativeIdentifier));
        if (log != null && log.isDebugEnabled())
            log.debug("Command for " + operation + ": " + sb);
        return new Command(sb.toString());
    }

    static String join(Object value) {
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value) {
                if (sb.length() > 0) sb.append(',');
                sb.append(o);
            }
            return sb.toString();
        }
        return value == null ? "" : value.toString();
    }

    /** Single quotes keep the value one literal shell word: O'Neil becomes 'O'\''Neil'. */
    static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
