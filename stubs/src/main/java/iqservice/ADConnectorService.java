// Stand-in for the IQService's ADConnector service (the Active Directory writes the AD connector sends to the
// Windows helper service): applies each request to the LDAP directory the request's Application names, over
// LDAP (UnboundID SDK) on loopback, so that what is written is read back by the connector's own searches.
package iqservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;

/**
 * testConfiguration binds and reads each of "searchDNsToTest"; provision runs Create / Modify / Delete /
 * Enable / Disable (userAccountControl bit 2) / Unlock (lockoutTime 0, bit 16 cleared). "password" is the
 * user's password (userPassword here, unicodePwd in AD); memberOf (account) and member (group) change both
 * the group's member and the account's memberOf, as AD keeps the back link. Deleting an entry takes it out of
 * its groups and leaves its tombstone under the domain's Deleted Objects.
 */
class ADConnectorService {

    static Map<String, Object> call(String method, Map<String, Object> args) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> app = (Map<String, Object>) args.get("Application");
        if (app == null) throw new Exception("No Application in the request ADConnector/" + method);
        try (LDAPConnection c = connect(app)) {
            if ("testConfiguration".equals(method)) {
                for (Object dn : args.get("searchDNsToTest") instanceof Collection ? (Collection<?>) args.get("searchDNsToTest") : Collections.emptyList())
                    if (c.getEntry(dn.toString()) == null) throw new Exception("Search DN " + dn + " does not exist");
                return null;
            }
            if (!"provision".equals(method)) throw new Exception("Invalid method ADConnector/" + method);
            provision(c, (AbstractRequest) args.get("Request"));
            return null;
        } catch (LDAPException e) {
            throw new Exception(e.getResultCode() + ": " + e.getMessage());
        }
    }

    private static LDAPConnection connect(Map<String, Object> app) throws Exception {
        Object port = app.get("port");
        return new LDAPConnection(String.valueOf(app.get("host")), port != null ? Integer.parseInt(port.toString()) : 389,
                String.valueOf(app.get("user")), IQService.decode(app.get("password")));
    }

    private static void provision(LDAPConnection c, AbstractRequest req) throws Exception {
        if (req == null) throw new Exception("No Request to provision");
        String dn = req.getNativeIdentity(), op = String.valueOf(req.getOp());
        boolean group = "group".equals(req.getType());
        if ("Create".equals(op)) {
            if (c.getEntry(dn) != null) throw new Exception("Object " + dn + " already exists");
            Entry e = new Entry(dn);
            e.addAttribute("objectClass", group ? new String[] { "top", "group" } : new String[] { "top", "person", "organizationalPerson", "user" });
            RDN rdn = new DN(dn).getRDN();
            e.addAttribute(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]);
            e.addAttribute("distinguishedName", dn);
            e.addAttribute("objectGUID", uuidBytes());
            e.addAttribute("objectSid", newSid(c, dn));
            if (group) {
                e.addAttribute("groupType", "-2147483646");
            } else {
                e.addAttribute("objectCategory", "Person");
                e.addAttribute("sAMAccountType", "805306368");
                e.addAttribute("userAccountControl", "512");
                e.addAttribute("primaryGroupID", "513");
            }
            c.add(e);
        } else if (c.getEntry(dn) == null) {
            throw new Exception("Object " + dn + " could not be found");
        }
        if ("Delete".equals(op)) {
            SearchResultEntry e = c.getEntry(dn, "memberOf", "member");
            for (String g : e.getAttributeValues("memberOf") != null ? e.getAttributeValues("memberOf") : new String[0]) link(c, g, dn, false);
            for (String m : e.getAttributeValues("member") != null ? e.getAttributeValues("member") : new String[0]) link(c, dn, m, false);
            tombstone(c, dn);
            return;
        }
        if ("Enable".equals(op) || "Disable".equals(op)) setFlag(c, dn, 2, "Disable".equals(op));
        if ("Unlock".equals(op)) {
            setFlag(c, dn, 16, false);
            c.modify(dn, new Modification(ModificationType.REPLACE, "lockoutTime", "0"));
        }
        List<Modification> mods = new ArrayList<>();
        for (AttributeRequest ar : req.getAttributeRequests() != null ? req.getAttributeRequests() : Collections.<AttributeRequest>emptyList()) {
            String name = ar.getName(), aop = String.valueOf(ar.getOp());
            List<String> values = new ArrayList<>();
            for (Object v : ar.getValue() instanceof Collection ? (Collection<?>) ar.getValue() : Collections.singletonList(ar.getValue()))
                if (v != null) values.add("password".equalsIgnoreCase(name) ? IQService.decode(v) : v.toString());
            if ("memberOf".equalsIgnoreCase(name) || (group && "member".equalsIgnoreCase(name))) {
                for (String v : values)
                    if (group) link(c, dn, v, !"Remove".equals(aop));
                    else link(c, v, dn, !"Remove".equals(aop));
                continue;
            }
            if ("password".equalsIgnoreCase(name)) name = "userPassword";
            ModificationType t = "Add".equals(aop) ? ModificationType.ADD : "Remove".equals(aop) ? ModificationType.DELETE : ModificationType.REPLACE;
            mods.add(new Modification(t, name, values.toArray(new String[0])));
        }
        if (!mods.isEmpty()) c.modify(dn, mods);
    }

    /**
     * As AD keeps a deleted object: moved under the domain's "CN=Deleted Objects" as "CN=name\nDEL:guid",
     * with isDeleted TRUE and lastKnownParent (the modify gives it a new USN).
     */
    private static void tombstone(LDAPConnection c, String dn) throws Exception {
        DN old = new DN(dn);
        String deleted = "CN=Deleted Objects," + domainOf(c, dn);
        if (c.getEntry(deleted) == null)
            c.add(deleted, new Attribute("objectClass", "top", "container"), new Attribute("cn", "Deleted Objects"), new Attribute("isDeleted", "TRUE"));
        byte[] g = c.getEntry(dn, "objectGUID").getAttributeValueBytes("objectGUID");
        java.nio.ByteBuffer le = java.nio.ByteBuffer.wrap(g != null ? g : uuidBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        String guid = String.format("%08x-%04x-%04x-%02x%02x-%02x%02x%02x%02x%02x%02x", le.getInt(0), le.getShort(4), le.getShort(6),
                le.get(8), le.get(9), le.get(10), le.get(11), le.get(12), le.get(13), le.get(14), le.get(15));
        RDN rdn = new RDN(old.getRDN().getAttributeNames()[0], old.getRDN().getAttributeValues()[0] + "\nDEL:" + guid);
        // Active Directory strips most attributes from a tombstone. Here the moved entry keeps all
        // of them, and only isDeleted, lastKnownParent and distinguishedName are replaced.
        c.modifyDN(dn, rdn.toString(), true, deleted);
        String tomb = new DN(rdn, new DN(deleted)).toString();
        c.modify(tomb, new Modification(ModificationType.REPLACE, "isDeleted", "TRUE"),
                new Modification(ModificationType.REPLACE, "lastKnownParent", old.getParentString()),
                new Modification(ModificationType.REPLACE, "distinguishedName", tomb));
    }

    /** The DN of the nearest ancestor of dn with objectClass domain. */
    private static String domainOf(LDAPConnection c, String dn) throws Exception {
        for (DN p = new DN(dn).getParent(); p != null; p = p.getParent()) {
            SearchResultEntry d = c.getEntry(p.toString(), "objectClass");
            if (d != null && d.hasAttributeValue("objectClass", "domain")) return p.toString();
        }
        throw new Exception("No domain above " + dn);
    }

    /** Adds or removes member in group, and group in the member's memberOf. */
    private static void link(LDAPConnection c, String group, String member, boolean add) throws Exception {
        SearchResultEntry g = c.getEntry(group, "member");
        if (g == null) throw new Exception("Group " + group + " could not be found");
        ModificationType t = add ? ModificationType.ADD : ModificationType.DELETE;
        if (add != g.hasAttributeValue("member", member)) c.modify(group, new Modification(t, "member", member));
        SearchResultEntry m = c.getEntry(member, "memberOf");
        if (m != null && add != m.hasAttributeValue("memberOf", group)) c.modify(member, new Modification(t, "memberOf", group));
    }

    private static void setFlag(LDAPConnection c, String dn, long bit, boolean on) throws LDAPException {
        String uac = c.getEntry(dn, "userAccountControl").getAttributeValue("userAccountControl");
        long v = uac != null ? Long.parseLong(uac) : 512;
        c.modify(dn, new Modification(ModificationType.REPLACE, "userAccountControl", String.valueOf(on ? v | bit : v & ~bit)));
    }

    private static byte[] uuidBytes() {
        UUID u = UUID.randomUUID();
        return java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    /** The domain's SID (of the nearest ancestor with objectClass domain) with the next free RID appended. */
    private static byte[] newSid(LDAPConnection c, String dn) throws Exception {
        for (DN p = new DN(dn).getParent(); p != null; p = p.getParent()) {
            SearchResultEntry d = c.getEntry(p.toString(), "objectClass", "objectSid");
            if (d == null || !d.hasAttributeValue("objectClass", "domain") || !d.hasAttribute("objectSid")) continue;
            byte[] domain = d.getAttributeValueBytes("objectSid");
            // Active Directory hands out RIDs from a RID pool. Here the next RID is one more than
            // the highest found among SIDs exactly 4 bytes longer than the domain SID, and never
            // less than 1001. For example, with highest RID 1104 the new one is 1105.
            long rid = 1000;
            for (SearchResultEntry e : c.search(p.toString(), SearchScope.SUB, "(objectSid=*)", "objectSid").getSearchEntries()) {
                byte[] s = e.getAttributeValueBytes("objectSid");
                if (s.length == domain.length + 4) rid = Math.max(rid, java.nio.ByteBuffer.wrap(s, domain.length, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL);
            }
            byte[] sid = java.util.Arrays.copyOf(domain, domain.length + 4);
            // The byte at index 1 of a binary SID is its sub-authority count, so appending the RID
            // raises it by one. For example, a 24-byte domain SID with count 4 becomes a 28-byte
            // SID with count 5.
            sid[1]++;
            java.nio.ByteBuffer.wrap(sid, domain.length, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt((int) (rid + 1));
            return sid;
        }
        throw new Exception("No domain above " + dn);
    }
}
