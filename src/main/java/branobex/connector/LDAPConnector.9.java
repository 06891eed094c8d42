package branobex.connector;

import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector {

    private static Log log = LogFactory.getLog(LDAPConnector.class);

    /**
     * Define the server type (AD, etc...) so other code can
     * perform specific actions based on the server type.
     */
    protected String serverType = null;

    /**
     * Indicates whether multi group application is configured.
     */
    protected boolean isMultiGroupApp = false;

    /**
     * Retrieve the search dns for a group membership lookup.
     */
    protected String[] getGroupMembershipDNs(final String groupObjectType,
                                             String identity,
                                             final List<String> identityObjectClass)
            throws ConnectorException {

        // Stays null when no branch finds a scope, for example when the type has no map entry and
        // the base DN is empty.
        String[] baseDNs = null;

        // The multi group lookup applies only when an object type is given, the application is
        // multi group and the server type is not AD. Every other case takes the single membership
        // config below.
        if (Util.isNotNullOrEmpty(groupObjectType) && isMultiGroupApp && !serverType.equalsIgnoreCase("AD")) {
            if (log.isDebugEnabled())
                log.debug("Getting group Membership scope from multigroup config");

            // The per-object-type map on the current iterator wins. When it has no entry for this
            // type, the iterator's base DN is the fallback.
            if (getCurrenContainerIterator() != null && getCurrenContainerIterator()._multiGroupMembershipSearchDN != null
                    && !Util.isEmpty(getCurrenContainerIterator().get_multiGroupMembershipSearchDN())) {

                List<String> multiGroupMembershipSearchDNs = (List) getCurrenContainerIterator().get_multiGroupMembershipSearchDN().get(groupObjectType);

                if (!Util.isEmpty(multiGroupMembershipSearchDNs)) {
                    baseDNs = multiGroupMembershipSearchDNs.
                            toArray(new String[multiGroupMembershipSearchDNs.size()]);
                }

                else if (Util.isNotNullOrEmpty(getCurrenContainerIterator()._baseDn)) {
                    String[] baseDn = {getCurrenContainerIterator()._baseDn};
                    baseDNs = baseDn;
                }
            }
            else if (getCurrenContainerIterator() != null && Util.isNotNullOrEmpty(getCurrenContainerIterator()._baseDn)
                    && !getCurrenContainerIterator()._baseDn.equalsIgnoreCase("cn=changelog")) {

                // A "cn=changelog" base DN is never used as the search scope. That case falls
                // through to the multi group config lookup.
                String[] baseDn = {getCurrenContainerIterator()._baseDn};
                baseDNs = baseDn;
            }

            else if (getCurrenContainerIterator() == null || getCurrenContainerIterator()._baseDn.equalsIgnoreCase("cn=changelog")) {
                // Without a container iterator, or when it points at the changelog,
                // take the scope from the multi group config.
                baseDNs = getMultiGroupMembershipSearchDn(groupObjectType);
            }

        } else {
            if (log.isDebugEnabled())
                log.debug("Getting group Membership scope from non multigroup config");

            // The iterator's own membership DNs are used only when non-empty. Otherwise the
            // connector-level DNs apply.
            if (getCurrenContainerIterator() != null && getCurrenContainerIterator()._groupMembershipSearchDN != null
                    && getCurrenContainerIterator().getGroupMembershipSearchDN().length > 0) {
                baseDNs = getCurrenContainerIterator().getGroupMembershipSearchDN();
            } else {
                baseDNs = getGroupMembershipSearchDNs();
            }
        }
        return baseDNs;
    }
    
    /**
     * Looks up group membership without identity object classes.
     *
     * @param identity           The identity of account for which you want membership information
     * @param searchString       The fully qualified name of account for which you want membership information
     * @param groupObjectType    Object type (group and role etc) to which membership is searched.
     * @return                   List of groups in which the account is a member.
     */
    protected List<String> getGroupMembership(final String identity, final String searchString, final String groupObjectType)
            throws ConnectorException {
        // Passes null as the identity object classes.
        return getGroupMembership(identity, searchString, groupObjectType, null);
    }

}
