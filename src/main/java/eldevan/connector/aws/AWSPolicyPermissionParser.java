/*
 * Turns a JSON access policy into a flat list of Permission entries, one for each pairing of an
 * action with a principal or a resource. Both constructors parse the JSON through the SDK's
 * Policy.fromJson and then run parse at once, so getAll is already filled when construction
 * returns. getRightsString supplies the rights text for each entry.
 */
package eldevan.connector.aws;

import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import eldevan.Permission;

public class AWSPolicyPermissionParser {
	private List<Permission> all = new ArrayList<Permission>();

	private Policy policy;

	public AWSPolicyPermissionParser(com.amazonaws.services.organizations.model.Policy policy) throws UnsupportedEncodingException {
		this.policy = Policy.fromJson(policy.getContent());
		parse();
	}

	public AWSPolicyPermissionParser(String policy) throws UnsupportedEncodingException {
		this.policy = Policy.fromJson(policy);
		parse();
	}

	public void parse() throws UnsupportedEncodingException {
		try {
			Permission permission = null;

			for (Statement statement : policy.getStatements()) {
				// A statement that names principals gives one entry per principal and action,
				// targeted at provider/id, and its resources are not used; for example 2
				// principals and 3 actions give 6 entries.
				if (!statement.getPrincipals().isEmpty()) {
					for (Principal principal : statement.getPrincipals()) {
						for (Action action : statement.getActions()) {
							permission = new Permission();
							permission.setTarget(principal.getProvider() + "/" + principal.getId());

							permission.setRights(getRightsString(statement, action));

							if (!statement.getConditions().isEmpty())
								permission.setAnnotation("Has dynamic conditions");

							all.add(permission);
						}
					}
				} else {
					// Without principals, each resource and action pair becomes an entry targeted
					// at the bare resource id.
					for (Resource resource : statement.getResources()) {
						for (Action action : statement.getActions()) {
							permission = new Permission();
							permission.setTarget(resource.getId());

							permission.setRights(getRightsString(statement, action));

							if (!statement.getConditions().isEmpty())
								permission.setAnnotation("Has dynamic conditions");
							all.add(permission);
						}
					}
				}
			}

		}catch(Exception e) {
			// Any failure while walking the statements is rethrown as this type, with the
			// original cause attached. Entries already added stay in the list.
			UnsupportedEncodingException uee = new UnsupportedEncodingException("Policy statements could not be parsed into permissions: " + e);
			uee.initCause(e);
			throw uee;
		}
	}

	/**
	 * Builds allow:<action> or deny:<action> from the statement effect; any other effect leaves
	 * the rights as an empty string.
	 */
	private String getRightsString(Statement statement, Action action) {
		String right = "";
		if (statement.getEffect().equals(Statement.Effect.Allow))
			right = "allow" + ":" + action.getActionName();
		else
			if (statement.getEffect().equals(Statement.Effect.Deny))
				right = "deny" + ":" + action.getActionName();
		return right;
	}


	/**
	 * Returns the same list that parse appends to, so each extra call to parse adds more entries
	 * to it.
	 */
	public List<Permission> getAll() {
		return all;
	}
	
	
	
}
