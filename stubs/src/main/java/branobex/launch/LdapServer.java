package branobex.launch;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.UpdatableLDAPRequest;
import com.unboundid.ldif.LDIFReader;

/**
 * Stand-in for an LDAP directory server: UnboundID's in-memory directory server on 127.0.0.1,
 * seeded from an LDIF file, without schema checking, with a change log (cn=changelog). Critical
 * request controls the directory does not serve (server administration, show deleted) are
 * accepted and ignored; ranged attribute retrieval (attr;range=LOW-HIGH) is served.
 * Start: java -cp target/security.jar branobex.launch.LdapServer FILE.ldif [PORT]
 */
public class LdapServer {

    /** Request controls taken off a request before the directory sees it. */
    static final Set<String> ACCEPTED_CONTROLS = new HashSet<String>(Arrays.asList(
            "1.3.18.0.2.10.15", "1.2.840.113556.1.4.417"));

    public static InMemoryDirectoryServer start(String ldifFile, int port) throws Exception {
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
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(entries.get(0).getDN());
        config.setSchema(null);
        config.setMaxChangeLogEntries(10000);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), port, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processAddRequest(InMemoryInterceptedAddRequest r) {
                r.setRequest(strip(r.getRequest().duplicate()));
            }
            @Override
            public void processModifyRequest(InMemoryInterceptedModifyRequest r) {
                r.setRequest(strip(r.getRequest().duplicate()));
            }
            @Override
            public void processDeleteRequest(InMemoryInterceptedDeleteRequest r) {
                r.setRequest(strip(r.getRequest().duplicate()));
            }
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest r) {
                SearchRequest request = strip(r.getRequest().duplicate());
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
                r.setRequest(request);
            }
            @Override
            @SuppressWarnings("unchecked")
            public void processSearchEntry(InMemoryInterceptedSearchEntry r) {
                List<String> ranged = (List<String>) r.getProperty("ranged");
                if (ranged != null)
                    r.setSearchEntry(range(r.getSearchEntry().duplicate(), ranged));
            }
        });
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifFile);
        server.startListening();
        return server;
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
            int high = "*".equals(bounds[1]) ? n - 1 : Math.min(Integer.parseInt(bounds[1]), n - 1);
            String returned = high >= n - 1 ? name + ";range=" + low + "-*" : spec;
            if (low <= high)
                entry.addAttribute(returned, Arrays.copyOfRange(values, low, high + 1));
        }
        return entry;
    }

    static <T extends UpdatableLDAPRequest> T strip(T request) {
        for (Control c : request.getControls())
            if (ACCEPTED_CONTROLS.contains(c.getOID()))
                request.removeControl(c);
        return request;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LdapServer FILE.ldif [PORT]");
            System.exit(2);
        }
        InMemoryDirectoryServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 10389);
        System.out.println("LDAP directory on ldap://127.0.0.1:" + server.getListenPort() + " base "
                + server.getBaseDNs());
    }
}
