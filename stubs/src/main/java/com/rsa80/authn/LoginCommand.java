package com.rsa80.authn;

import java.util.Map;

import com.rsa80.authn.data.AbstractParameterDTO;
import com.rsa80.authn.data.MessageDTO;
import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/**
 * Stand-in for the vendor login command: checks the principal's password (RSA_Password) or a PIN
 * followed by the tokencode of a token assigned to it (SecurID_Native) in the in-memory RsaStore.
 */
public class LoginCommand extends com.rsa80.command.Command
{
    private String authenticationMethodId;
    private AbstractParameterDTO[] parameters;
    private String authenticationState;
    private String authenticationStep;
    private String sessionId;
    private String principalGuid;
    private MessageDTO message;

    public void setAuthenticationMethodId(String v) { authenticationMethodId = v; }
    public void setParameters(AbstractParameterDTO[] v) { parameters = v; }
    public String getAuthenticationState() { return authenticationState; }
    public String getAuthenticationStep() { return authenticationStep; }
    public String getSessionId() { return sessionId; }
    public String getPrincipalGuid() { return principalGuid; }
    public MessageDTO getMessage() { return message; }

    @Override
    public void execute(RsaStore s, String ignored) throws CommandException
    {
        String user = null, secret = null;
        for (AbstractParameterDTO p : parameters)
            if ("AUTHENTICATIONSERVICE_PRINCIPALID".equals(p.getPromptKey())) user = p.getValue();
            else secret = p.getValue();
        Map<String, Object> r = s.findBy(s.principals, "userID", user);
        boolean ok = false;
        if (r != null && secret != null)
        {
            if ("SecurID_Native".equals(authenticationMethodId))
            {
                for (Map<String, Object> t : s.tokens.values())
                    ok |= r.get("guid").equals(t.get("assignedUserGuid")) && Boolean.TRUE.equals(t.get("tokenEnabled"))
                        && secret.equals(String.valueOf(t.get("pin")) + t.get("tokencode"));
            }
            else
                ok = secret.equals(r.get("password"));
        }
        if (!ok || !Boolean.TRUE.equals(r.get("enabled")) || Boolean.TRUE.equals(r.get("lockoutStatus")))
        {
            authenticationState = "failed";
            message = new MessageDTO(r == null ? "PRINCIPAL_NOT_FOUND" : ok ? "PRINCIPAL_DISABLED_OR_LOCKED" : "INVALID_CREDENTIALS");
            return;
        }
        sessionId = RsaStore.newGuid();
        s.sessions.put(sessionId, (String) r.get("guid"));
        principalGuid = (String) r.get("guid");
        r.put("lastLogin", java.util.Calendar.getInstance());
        if (Boolean.TRUE.equals(r.get("passwordExpired")))
        {
            authenticationState = "in_progress";
            authenticationStep = "IMSPASSWORD_CHANGE_PASSWORD_USER";
        }
        else
            authenticationState = "complete";
    }
}
