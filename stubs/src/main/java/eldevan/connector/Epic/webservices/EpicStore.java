// Stand-in for the EHR server behind the generated web-service stubs: the users, departments and
// categories it keeps, in memory, saved to "epic-store.ser" in the folder the service URL names
// (so a later run reads what an earlier one wrote), first filled from "seed.txt" in that folder.
package eldevan.connector.Epic.webservices;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

import eldevan.connector.Epic.webservices.personnelmanagement2012.*;
import eldevan.connector.Epic.webservices.personnelmanagement2014.*;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

public class EpicStore implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, EpicStore> STORES = new HashMap<String, EpicStore>();

    public final Map<String, PersonnelManagementViewUser2Response> users = new TreeMap<String, PersonnelManagementViewUser2Response>();
    public final Map<String, String> passwords = new HashMap<String, String>();
    public final Map<String, Map<String, Object>> extras = new HashMap<String, Map<String, Object>>();
    public final Map<String, String> departments = new TreeMap<String, String>();
    public final Map<String, List<String[]>> categories = new HashMap<String, List<String[]>>();
    private transient File file;

    /** The store for a service URL: the folder is the URL's path before "/wcf/" or "/httplistener.ashx". */
    public static synchronized EpicStore forUrl(String url) {
        String dir = url.replaceFirst("^file:(//)?", "").replaceFirst("^https?://[^/]*/", "");
        int cut = dir.indexOf("/wcf/");
        dir = cut >= 0 ? dir.substring(0, cut) : dir.replaceFirst("/httplistener\\.ashx$", "");
        File folder = new File(dir).getAbsoluteFile();
        EpicStore store = STORES.get(folder.getPath());
        if (store == null) {
            store = load(folder);
            STORES.put(folder.getPath(), store);
        }
        return store;
    }

    private static EpicStore load(File folder) {
        File f = new File(folder, "epic-store.ser");
        EpicStore store = null;
        if (f.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                store = (EpicStore) in.readObject();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + f + ": " + e.getMessage(), e);
            }
        } else {
            store = new EpicStore();
            store.seed(new File(folder, "seed.txt"));
        }
        store.file = f;
        return store;
    }

    /** Lines "EMP|id|name", "PWD|user id|password", "DEP|id|name", "CAT|item|number|title|abbreviation", "TPL|user id|template id|template name". */
    private void seed(File seed) {
        if (!seed.exists()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(seed))) {
            for (String line; (line = r.readLine()) != null;) {
                String[] p = line.trim().split("\\|");
                if (p[0].equals("EMP")) {
                    PersonnelManagementViewUser2Response u = new PersonnelManagementViewUser2Response();
                    u.setName(p[2]);
                    u.setIsActive(true);
                    users.put(p[1], withIds(u, p[1]));
                } else if (p[0].equals("PWD")) {
                    passwords.put(p[1], p[2]);
                } else if (p[0].equals("DEP")) {
                    departments.put(p[1], p[2]);
                } else if (p[0].equals("TPL")) {
                    AvailableTemplateSetupOut template = new AvailableTemplateSetupOut();
                    ArrayOfIDType ids = new ArrayOfIDType();
                    ids.addIDType(idType(p[2], "External"));
                    ids.addIDType(idType(p[3], "Name"));
                    template.setLinkedTemplateID(ids);
                    LinkedTemplatesConfigOut config = new LinkedTemplatesConfigOut();
                    config.setAvailableLinkableTemplates(new ArrayOfAvailableTemplateSetupOut());
                    config.getAvailableLinkableTemplates().addAvailableTemplateSetupOut(template);
                    config.setDefaultTemplateID(new ArrayOfIDType());
                    config.getDefaultTemplateID().addIDType(idType(p[2], "External"));
                    users.get(p[1]).setLinkedTemplatesConfig(config);
                } else if (p[0].equals("CAT")) {
                    category(p[1]).add(new String[] {p[2], p[3], p.length > 4 ? p[4] : p[3]});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + seed + ": " + e.getMessage(), e);
        }
    }

    public PersonnelManagementViewUser2Response user(String id) {
        return id == null ? null : users.get(id);
    }

    public List<String[]> category(String item) {
        List<String[]> list = categories.get(item);
        if (list == null) {
            list = new ArrayList<String[]>();
            categories.put(item, list);
        }
        return list;
    }

    public static PersonnelManagementViewUser2Response withIds(PersonnelManagementViewUser2Response u, String id) {
        ArrayOfIDType ids = new ArrayOfIDType();
        ids.addIDType(idType(id, "Internal"));
        ids.addIDType(idType(id, "External"));
        u.setUserIDs(ids);
        if (u.getBlockStatus() == null) {
            u.setBlockStatus(new BlockStatus());
        }
        return u;
    }

    public static IDType idType(String id, String type) {
        IDType t = new IDType();
        t.setID(id);
        t.setType(type);
        return t;
    }

    public synchronized void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    public Map<String, Object> extras(String id) {
        Map<String, Object> m = extras.get(id);
        if (m == null) {
            m = new HashMap<String, Object>();
            extras.put(id, m);
        }
        return m;
    }

    /** Copies the members set on a request bean onto a stored bean, converting input shapes to output shapes. */
    public static void copy(Object from, Object to) {
        try {
            Set<?> tracked = (Set<?>) from.getClass().getField("tracked").get(from);
            for (Object name : tracked) {
                Field src = from.getClass().getDeclaredField("local" + name);
                Field dst;
                try {
                    dst = to.getClass().getDeclaredField("local" + name);
                } catch (NoSuchFieldException e) {
                    continue;
                }
                src.setAccessible(true);
                dst.setAccessible(true);
                Object v = convert(src.get(from), dst.getType());
                dst.set(to, v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null || type.isInstance(v) || type.isPrimitive()) {
            return v;
        }
        if (v instanceof IDType && type == ArrayOfIDType.class) {
            ArrayOfIDType a = new ArrayOfIDType();
            a.addIDType((IDType) v);
            return a;
        }
        if (v instanceof eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn && type == ArrayOfstring.class) {
            return ((eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn) v).getValues();
        }
        if (v instanceof ArrayOfIndexedRecordIn && type == ArrayOfIndexedRecordOut.class) {
            return out((ArrayOfIndexedRecordIn) v);
        }
        if (v instanceof LinkedTemplatesConfig && type == LinkedTemplatesConfigOut.class) {
            LinkedTemplatesConfig c = (LinkedTemplatesConfig) v;
            LinkedTemplatesConfigOut o = new LinkedTemplatesConfigOut();
            o.setDefaultTemplateID((ArrayOfIDType) convert(c.getDefaultTemplateID(), ArrayOfIDType.class));
            ArrayOfAvailableTemplateSetupOut list = new ArrayOfAvailableTemplateSetupOut();
            if (c.getAvailableLinkableTemplates() != null && c.getAvailableLinkableTemplates().getAvailableTemplateSetup() != null) {
                for (AvailableTemplateSetup s : c.getAvailableLinkableTemplates().getAvailableTemplateSetup()) {
                    AvailableTemplateSetupOut so = new AvailableTemplateSetupOut();
                    copy(s, so);
                    list.addAvailableTemplateSetupOut(so);
                }
            }
            o.setAvailableLinkableTemplates(list);
            return o;
        }
        throw new IllegalArgumentException("Cannot store a " + v.getClass().getSimpleName() + " as " + type.getSimpleName());
    }

    public static ArrayOfIndexedRecordOut out(ArrayOfIndexedRecordIn in) {
        if (in == null) {
            return null;
        }
        ArrayOfIndexedRecordOut out = new ArrayOfIndexedRecordOut();
        if (in.getIndexedRecordIn() != null) {
            for (IndexedRecordIn r : in.getIndexedRecordIn()) {
                IndexedRecordOut o = new IndexedRecordOut();
                o.setIndex(r.getIndex());
                o.setIdentifiers((ArrayOfIDType) convert(r.getIdentifier(), ArrayOfIDType.class));
                out.addIndexedRecordOut(o);
            }
        }
        return out;
    }

    public static ArrayOfstring messages(String... text) {
        ArrayOfstring a = new ArrayOfstring();
        a.setString(text);
        return a;
    }
}
