/*
 * Runs an in-memory LDAP directory whose search-request hook rewrites each search and leaves
 * request properties ("ranged", "incremental", "usnFilter" and the DirSync cookie) that the
 * search-entry and search-result hooks then read to reshape each returned entry and to add the
 * DirSync response control; USN numbering lives in one counter shared by all hooks.
 */
package branobex.launch;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.UpdatableLDAPRequest;
import com.unboundid.ldif.LDIFReader;

/**
 * Stand-in for an LDAP directory server: UnboundID's in-memory directory server on 127.0.0.1,
 * seeded from an LDIF file, without schema checking, with a change log (cn=changelog). Critical
 * request controls the directory does not serve (server administration, show deleted) are
 * accepted and ignored; ranged attribute retrieval (attr;range=LOW-HIGH) is served. When the LDIF holds uSNChanged
 * values, each add and modify gets the next USN, ordering filters on USNs compare numbers, the
 * DirSync control is served (its cookie is the last USN seen) and the root DSE tells highestCommittedUSN;
 * a base DN "<GUID=...>" names the entry with that objectGUID. With DirSync's incremental-values flag, the member
 * values added and removed since the cookie come as member;range=1-1 and member;range=0-0. As the TSS LDAP gateway
 * does, an added tssacid entry gets its tssacidgrp containers (ProfList, Facilities, AdminFacility, AdminResource,
 * permissions), removed with it.
 * Start: java -cp target/security.jar branobex.launch.LdapServer FILE.ldif [PORT [GC-PORT]]
 */
public class LdapServer {

    /** Request controls taken off a request before the directory sees it. */
    static final String USN_CHANGED = "uSNChanged";

    static final String DIRSYNC = "1.2.840.113556.1.4.841";

    static final Set<String> ACCEPTED_CONTROLS = new HashSet<String>(Arrays.asList(
            "1.3.18.0.2.10.15", "1.2.840.113556.1.4.417"));

    public static InMemoryDirectoryServer start(String ldifFile, int port) throws Exception {
        return start(ldifFile, port, -1);
    }

    /** With gcPort >= 0, a second listener ("gc") serves the same data as a global catalog. */
    public static InMemoryDirectoryServer start(String ldifFile, int port, int gcPort) throws Exception {
        List<Entry> entries = new ArrayList<Entry>();
        LDIFReader reader = new LDIFReader(ldifFile);
        try {
            for (Entry e = reader.readEntry(); e != null; e = reader.readEntry())
                entries.add(e);
        } finally {
            reader.close();
        }
        if (entries.isEmpty())
            throw new IllegalArgumentException("no entries in " + ldifFile);
        final String base = entries.get(0).getDN();
        final InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        // With schema checking off, entries with undefined attributes or object classes are stored
        // as given, whereas Active Directory rejects them.
        config.setSchema(null);
        config.setMaxChangeLogEntries(10000);
        List<InMemoryListenerConfig> listeners = new ArrayList<InMemoryListenerConfig>();
        // Both listeners bind to the loopback address only, so the directory cannot be reached
        // from another host.
        listeners.add(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        if (gcPort >= 0)
            listeners.add(InMemoryListenerConfig.createLDAPConfig("gc", InetAddress.getLoopbackAddress(), gcPort, null));
        config.setListenerConfigs(listeners);
        long highest = 0;
        for (Entry e : entries)
            if (e.hasAttribute(USN_CHANGED))
                highest = Math.max(highest, Long.parseLong(e.getAttributeValue(USN_CHANGED)));
        // Without uSNChanged values in the LDIF, no USNs are kept at all: adds and modifies get
        // none, DirSync controls are passed through untouched and the root DSE has no
        // highestCommittedUSN, whereas Active Directory always keeps USNs.
        final AtomicLong usn = highest > 0 ? new AtomicLong(highest) : null;
        final List<String[]> memberChanges = new java.util.concurrent.CopyOnWriteArrayList<String[]>(); // {usn, dn, add|delete, value}
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processAddRequest(InMemoryInterceptedAddRequest r) {
                AddRequest request = strip(r.getRequest().duplicate());
                if (usn != null) {
                    String n = String.valueOf(usn.incrementAndGet());
                    request.replaceAttribute(USN_CHANGED, n);
                    request.replaceAttribute("uSNCreated", n);
                }
                r.setRequest(request);
            }
            @Override
            public void processAddResult(InMemoryInterceptedAddResult r) {
                if (r.getResult().getResultCode() == ResultCode.SUCCESS)
                    addAcidContainers(server[0], r.getRequest().toEntry());
            }
            @Override
            public void processModifyRequest(InMemoryInterceptedModifyRequest r) {
                ModifyRequest request = strip(r.getRequest().duplicate());
                if (usn != null) {
                    String n = String.valueOf(usn.incrementAndGet());
                    request.addModification(new Modification(ModificationType.REPLACE, USN_CHANGED, n));
                    for (Modification m : request.getModifications())
                        if ("member".equalsIgnoreCase(m.getAttributeName()) && m.getModificationType() != ModificationType.REPLACE)
                            for (String v : m.getValues())
                                memberChanges.add(new String[] { n, dnKey(request.getDN()),
                                        m.getModificationType() == ModificationType.ADD ? "add" : "delete", v });
                }
                r.setRequest(request);
            }
            @Override
            public void processDeleteRequest(InMemoryInterceptedDeleteRequest r) throws LDAPException {
                r.setRequest(strip(r.getRequest().duplicate()));
                removeAcidContainers(server[0], r.getRequest().getDN());
            }
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest r) throws LDAPException {
                SearchRequest request = strip(r.getRequest().duplicate());
                if (request.getBaseDN().toUpperCase().startsWith("<GUID=")) // Active Directory's binding by objectGUID
                    request.setBaseDN(dnOfGuid(server[0], base, request.getBaseDN()));
                if (request.getBaseDN().isEmpty() && request.getScope() != SearchScope.BASE)
                    request.setBaseDN(base); // a subtree search from the root, as a global catalog answers it
                List<String> asked = new ArrayList<String>(Arrays.asList(request.getAttributes()));
                List<String> ranged = new ArrayList<String>();
                for (String a : request.getAttributes())
                    if (a.toLowerCase().contains(";range=")) {
                        ranged.add(a);
                        asked.set(asked.indexOf(a), a.substring(0, a.indexOf(';')));
                    }
                if (!ranged.isEmpty()) {
                    r.setProperty("ranged", ranged);
                    request.setAttributes(asked);
                }
                Control dirSync = request.getControl(DIRSYNC);
                if (usn != null && dirSync != null) {
                    // DirSync: the cookie is the USN already seen; the answer holds what changed since.
                    request.removeControl(dirSync);
                    if (!asked.isEmpty() && !asked.contains("*")) { // objectGUID always comes with a DirSync answer
                        asked.add("objectGUID");
                        request.setAttributes(asked);
                    }
                    String cookie = "0";
                    try {
                        ASN1Sequence value = ASN1Sequence.decodeAsSequence(dirSync.getValue().getValue());
                        byte[] b = ASN1OctetString.decodeAsOctetString(value.elements()[2]).getValue();
                        if (b.length > 0)
                            cookie = new String(b, "UTF-8");
                        if ((ASN1Integer.decodeAsInteger(value.elements()[0]).intValue() & 0x80000000) != 0)
                            r.setProperty("incremental", memberChanges);
                    } catch (Exception e) {
                        throw new LDAPException(ResultCode.PROTOCOL_ERROR, "bad DirSync control: " + e.getMessage());
                    }
                    r.setProperty(DIRSYNC, cookie);
                    // Only entries changed after the cookie are selected, but each comes with all
                    // the attributes asked for, whereas Active Directory's DirSync returns just
                    // the changed attributes plus objectGUID; deleted entries never show up here
                    // because the directory removes them outright.
                    request.setFilter(Filter.createANDFilter(request.getFilter(),
                            Filter.createGreaterOrEqualFilter(USN_CHANGED, String.valueOf(Long.parseLong(cookie) + 1))));
                }
                if (usn != null && request.getFilter().toString().toLowerCase().contains("usn")) {
                    // USNs are numbers: their ordering comparisons are made here, on each entry.
                    r.setProperty("usnFilter", request.getFilter());
                    request.setFilter(numericLeavesPresent(request.getFilter()));
                    if (!asked.isEmpty() && !asked.contains("*")) {
                        asked.add(USN_CHANGED);
                        asked.add("uSNCreated");
                        request.setAttributes(asked);
                    }
                }
                r.setRequest(request);
            }
            @Override
            public void processSearchResult(InMemoryInterceptedSearchResult r) {
                if (r.getProperty(DIRSYNC) == null)
                    return;
                LDAPResult result = r.getResult();
                List<Control> controls = new ArrayList<Control>(Arrays.asList(result.getResponseControls()));
                // The response always says there are no more results and carries the current
                // highest USN as text. Active Directory's cookie is opaque binary and it can split
                // changes over several pages.
                controls.add(new Control(DIRSYNC, false, new ASN1OctetString(new ASN1Sequence(new ASN1Integer(0),
                        new ASN1Integer(0), new ASN1OctetString(String.valueOf(usn.get()))).encode())));
                r.setResult(new LDAPResult(result.getMessageID(), result.getResultCode(), result.getDiagnosticMessage(),
                        result.getMatchedDN(), result.getReferralURLs(), controls.toArray(new Control[controls.size()])));
            }
            @Override
            @SuppressWarnings("unchecked")
            public void processSearchEntry(InMemoryInterceptedSearchEntry r) {
                List<String> ranged = (List<String>) r.getProperty("ranged");
                if (ranged != null)
                    r.setSearchEntry(range(r.getSearchEntry().duplicate(), ranged));
                if (r.getProperty("incremental") != null)
                    r.setSearchEntry(incremental(r.getSearchEntry().duplicate(), memberChanges, Long.parseLong((String) r.getProperty(DIRSYNC))));
                Filter usnFilter = (Filter) r.getProperty("usnFilter");
                if (usnFilter != null && !matchesNumerically(usnFilter, r.getSearchEntry()))
                    r.setSearchEntry(null);
                if (usn != null && r.getSearchEntry() != null && r.getSearchEntry().getDN().isEmpty()) {
                    Entry rootDse = r.getSearchEntry().duplicate();
                    rootDse.setAttribute("highestCommittedUSN", String.valueOf(usn.get()));
                    r.setSearchEntry(rootDse);
                }
            }
        });
        server[0] = new InMemoryDirectoryServer(config);
        server[0].importFromLDIF(true, ldifFile);
        server[0].startListening();
        return server[0];
    }

    /** The per-ACID containers the gateway keeps under a tssacid entry, which the connector writes under. */
    private static void addAcidContainers(InMemoryDirectoryServer server, Entry acid) {
        if (!acid.hasObjectClass("tssacid"))
            return;
        for (String group : new String[] { "ProfList", "Facilities", "AdminFacility", "AdminResource", "permissions" })
            try {
                server.add(new Entry("tssacidgrp=" + group + "," + acid.getDN(),
                        new Attribute("objectClass", "top", "tssacidgrp"), new Attribute("tssacidgrp", group)));
            } catch (LDAPException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
    }

    /** The gateway removes a tssacid entry's containers with it. */
    private static void removeAcidContainers(InMemoryDirectoryServer server, String dn) throws LDAPException {
        Entry acid = server.getEntry(dn);
        if (acid == null || !acid.hasObjectClass("tssacid"))
            return;
        for (SearchResultEntry child : server.search(dn, SearchScope.ONE, "(objectClass=tssacidgrp)").getSearchEntries())
            server.deleteSubtree(child.getDN());
    }

    /** The filter with each ordering comparison of a USN attribute made a presence test. */
    static Filter numericLeavesPresent(Filter f) {
        switch (f.getFilterType()) {
        case Filter.FILTER_TYPE_AND:
        case Filter.FILTER_TYPE_OR:
            List<Filter> parts = new ArrayList<Filter>();
            for (Filter c : f.getComponents())
                parts.add(numericLeavesPresent(c));
            return f.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(parts) : Filter.createORFilter(parts);
        case Filter.FILTER_TYPE_NOT:
            return Filter.createNOTFilter(numericLeavesPresent(f.getNOTComponent()));
        case Filter.FILTER_TYPE_GREATER_OR_EQUAL:
        case Filter.FILTER_TYPE_LESS_OR_EQUAL:
            return isUsn(f) ? Filter.createPresenceFilter(f.getAttributeName()) : f;
        default:
            return f;
        }
    }

    /** Evaluates the USN ordering comparisons of the filter as numbers (the rest passed the directory). */
    static boolean matchesNumerically(Filter f, Entry e) {
        if (!f.toString().toLowerCase().contains("usn"))
            return true;
        switch (f.getFilterType()) {
        case Filter.FILTER_TYPE_AND:
            for (Filter c : f.getComponents())
                if (!matchesNumerically(c, e))
                    return false;
            return true;
        case Filter.FILTER_TYPE_OR:
            for (Filter c : f.getComponents())
                if (matchesNumerically(c, e))
                    return true;
            return false;
        case Filter.FILTER_TYPE_NOT:
            return !matchesNumerically(f.getNOTComponent(), e);
        case Filter.FILTER_TYPE_GREATER_OR_EQUAL:
        case Filter.FILTER_TYPE_LESS_OR_EQUAL:
            if (!isUsn(f))
                return true;
            String v = e.getAttributeValue(f.getAttributeName());
            if (v == null)
                return false;
            long have = Long.parseLong(v), want = Long.parseLong(f.getAssertionValue());
            return f.getFilterType() == Filter.FILTER_TYPE_GREATER_OR_EQUAL ? have >= want : have <= want;
        default:
            return true;
        }
    }

    /** "<GUID=xxxxxxxx-xxxx-...>": the DN of the entry whose objectGUID has these bytes (AD byte order). */
    static String dnOfGuid(InMemoryDirectoryServer server, String base, String guidDN) throws LDAPException {
        UUID id = UUID.fromString(guidDN.substring(6, guidDN.length() - 1));
        ByteBuffer b = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        byte[] g = b.array(), le = g.clone();
        for (int i = 0; i < 4; i++)
            le[i] = g[3 - i];
        le[4] = g[5]; le[5] = g[4]; le[6] = g[7]; le[7] = g[6];
        // The bytes are compared here: an equality filter compares values as text, where bytes of 0x80 and above collapse.
        for (SearchResultEntry e : server.search(base, SearchScope.SUB, Filter.createPresenceFilter("objectGUID"), "objectGUID").getSearchEntries())
            if (Arrays.equals(le, e.getAttributeValueBytes("objectGUID")))
                return e.getDN();
        throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "No entry has the objectGUID of " + guidDN);
    }

    static boolean isUsn(Filter f) {
        return f.getAttributeName().toLowerCase().startsWith("usn");
    }

    /** DirSync's incremental values: the entry's member values added (range=1-1) and removed (range=0-0) after the USN. */
    static Entry incremental(Entry entry, List<String[]> changes, long after) {
        java.util.Map<String, Boolean> added = new java.util.LinkedHashMap<String, Boolean>();
        for (String[] c : changes)
            if (Long.parseLong(c[0]) > after && c[1].equals(dnKey(entry.getDN())))
                added.put(c[3], "add".equals(c[2]));
        entry.removeAttribute("member");
        for (boolean add : new boolean[] { true, false }) {
            List<String> values = new ArrayList<String>();
            for (java.util.Map.Entry<String, Boolean> v : added.entrySet())
                if (v.getValue() == add)
                    values.add(v.getKey());
            if (!values.isEmpty())
                entry.addAttribute(add ? "member;range=1-1" : "member;range=0-0", values);
        }
        return entry;
    }

    static String dnKey(String dn) {
        try {
            return com.unboundid.ldap.sdk.DN.normalize(dn);
        } catch (LDAPException e) {
            return dn.toLowerCase();
        }
    }

    /** Serves "attr;range=LOW-HIGH" (Active Directory's ranged retrieval): the last block is named "attr;range=LOW-*". */
    static Entry range(Entry entry, List<String> ranged) {
        for (String spec : ranged) {
            String name = spec.substring(0, spec.indexOf(';'));
            String[] bounds = spec.substring(spec.indexOf('=') + 1).split("-");
            String[] values = entry.getAttributeValues(name);
            entry.removeAttribute(name);
            int n = values == null ? 0 : values.length;
            int low = Integer.parseInt(bounds[0]);
            // With "*" or a high bound past the end, every remaining value is returned in one
            // block, whereas Active Directory caps each block at its MaxValRange limit.
            int high = "*".equals(bounds[1]) ? n - 1 : Math.min(Integer.parseInt(bounds[1]), n - 1);
            String returned = high >= n - 1 ? name + ";range=" + low + "-*" : spec;
            if (low <= high)
                entry.addAttribute(returned, Arrays.copyOfRange(values, low, high + 1));
        }
        return entry;
    }

    static <T extends UpdatableLDAPRequest> T strip(T request) {
        // The Show Deleted control is dropped even when critical, so tombstones are never
        // returned, unlike Active Directory, which returns deleted objects with isDeleted set.
        for (Control c : request.getControls())
            if (ACCEPTED_CONTROLS.contains(c.getOID()))
                request.removeControl(c);
        return request;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LdapServer FILE.ldif [PORT [GC-PORT]]");
            System.exit(2);
        }
        InMemoryDirectoryServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 10389,
                args.length > 2 ? Integer.parseInt(args[2]) : -1);
        System.out.println("LDAP directory on ldap://127.0.0.1:" + server.getListenPort("ldap") + " base "
                + server.getBaseDNs() + (args.length > 2 ? ", global catalog on port " + server.getListenPort("gc") : ""));
    }
}
