package standin.rsa;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * Stand-in for the authentication manager's data behind its admin web service: one in-memory store
 * of principals, groups, admin roles, tokens and the realm, shared by the com.rsa, com.rsa80 and
 * com.rsa82 stand-in command classes. Each record is a map keyed by the DTO property names. When the
 * system property rsa.store names a JSON file, the store is read from it at start and written back
 * after every change, so that a later run sees what an earlier one wrote.
 */
public class RsaStore
{
	public Map<String, Map<String, Object>> principals = new LinkedHashMap<>();
	public Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
	public Map<String, Map<String, Object>> roles = new LinkedHashMap<>();
	public Map<String, Map<String, Object>> tokens = new LinkedHashMap<>();
	/** realm, security domain and identity source names */
	public String realm = "SystemDomain";
	public String identitySource = "Internal Database";
	public transient Map<String, String> sessions = new HashMap<>();
	public transient Map<String, List<String>> searches = new HashMap<>();

	private static RsaStore instance;
	private static String loadedFrom;

	public static synchronized RsaStore get()
	{
		String file = System.getProperty("rsa.store");
		if (instance == null || (file != null && !file.equals(loadedFrom)))
		{
			instance = new RsaStore();
			loadedFrom = file;
			if (file != null && Files.exists(Paths.get(file)))
			{
				try (Reader r = Files.newBufferedReader(Paths.get(file)))
				{
					instance = new Gson().fromJson(r, new TypeToken<RsaStore>() {}.getType());
					instance.sessions = new HashMap<>();
					instance.searches = new HashMap<>();
				}
				catch (IOException e)
				{
					throw new IllegalStateException("Cannot read " + file, e);
				}
			}
		}
		return instance;
	}

	public synchronized void save()
	{
		if (loadedFrom == null)
			return;
		Path p = Paths.get(loadedFrom);
		try (Writer w = Files.newBufferedWriter(p))
		{
			new GsonBuilder().setPrettyPrinting().create().toJson(this, w);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot write " + loadedFrom, e);
		}
	}

	public static String newGuid()
	{
		return "ims." + UUID.randomUUID().toString().replace("-", "");
	}

	public Map<String, Object> findBy(Map<String, Map<String, Object>> records, String key, Object value)
	{
		for (Map<String, Object> r : records.values())
			if (value != null && value.toString().equalsIgnoreCase(String.valueOf(r.get(key))))
				return r;
		return null;
	}

	@SuppressWarnings("unchecked")
	public static List<String> list(Map<String, Object> record, String key)
	{
		Object o = record.get(key);
		if (o == null)
		{
			o = new ArrayList<String>();
			record.put(key, o);
		}
		return (List<String>) o;
	}

	private static final Gson GSON = new Gson();

	/** Thrown when a guid names no record; the binding turns it into the package set's DataNotFoundException. */
	public static class NotFound extends RuntimeException
	{
		public final String guid;

		public NotFound(String guid)
		{
			super("No object with guid " + guid);
			this.guid = guid;
		}
	}

	public Map<String, Object> require(Map<String, Map<String, Object>> records, String guid)
	{
		Map<String, Object> r = guid == null ? null : records.get(guid);
		if (r == null)
			throw new NotFound(guid);
		return r;
	}

	/** A bean's properties as a record. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> record(Object dto)
	{
		return GSON.fromJson(GSON.toJsonTree(dto), LinkedHashMap.class);
	}

	public <T> T dto(Map<String, Object> record, Class<T> type)
	{
		return GSON.fromJson(GSON.toJsonTree(record), type);
	}

	@SuppressWarnings("unchecked")
	public <T> T[] dtos(List<Map<String, Object>> records, Class<T> type)
	{
		T[] a = (T[]) java.lang.reflect.Array.newInstance(type, records.size());
		for (int i = 0; i < a.length; i++)
			a[i] = dto(records.get(i), type);
		return a;
	}

	/** The records whose guids the principal lists under key (groups, roles). */
	public List<Map<String, Object>> linked(Map<String, Map<String, Object>> records, Map<String, Object> principal, String key)
	{
		List<Map<String, Object>> l = new ArrayList<>();
		for (String g : list(principal, key))
			if (records.containsKey(g))
				l.add(records.get(g));
		return l;
	}

	public Map<String, Object> domain()
	{
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("guid", "domain-" + realm);
		d.put("name", realm);
		d.put("children", new Object[0]);
		return d;
	}

	public Map<String, Object> source()
	{
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("guid", "source-" + identitySource);
		d.put("name", identitySource);
		d.put("readOnly", false);
		return d;
	}

	private static final String[][] FIELDS = { { "FIRST_NAME", "firstName" }, { "LAST_NAME", "lastName" },
		{ "MIDDLE_NAME", "middleName" }, { "PASSWORD", "password" }, { "EMAIL", "email" }, { "CERT_DN", "certificateDN" },
		{ "DESCRIPTION", "description" }, { "START_DATE", "accountStartDate" }, { "EXPIRATION_DATE", "accountExpireDate" },
		{ "ENABLE_FLAG", "enabled" }, { "LOCKOUT_FLAG", "lockoutStatus" }, { "CHANGE_PASSWORD_FLAG", "passwordExpired" },
		{ "OWNER_ID", "securityDomainGuid" }, { "NAME", "name" } };

	/** Applies one modification (1 add, 2 set, 3 remove) to a core property or an extended attribute. */
	@SuppressWarnings("unchecked")
	public void modify(Map<String, Object> record, String name, int op, Object[] values)
	{
		for (String[] f : FIELDS)
			if (f[0].equals(name))
			{
				if (op == 3 || values == null || values.length == 0)
					record.remove(f[1]);
				else if (values[0] instanceof java.util.Date)
				{
					java.util.Calendar c = java.util.Calendar.getInstance();
					c.setTime((java.util.Date) values[0]);
					record.put(f[1], c);
				}
				else
					record.put(f[1], values[0]);
				return;
			}
		List<Object> attrs = (List<Object>) record.computeIfAbsent("attributes", k -> new ArrayList<>());
		Map<String, Object> attr = null;
		for (Object a : attrs)
			if (name.equals(((Map<String, Object>) a).get("name")))
				attr = (Map<String, Object>) a;
		if (attr == null)
		{
			attr = new LinkedHashMap<>();
			attr.put("name", name);
			attr.put("values", new ArrayList<>());
			attrs.add(attr);
		}
		List<Object> vals = new ArrayList<>((List<Object>) attr.get("values"));
		if (op == 2)
			vals.clear();
		for (Object v : values == null ? new Object[0] : values)
			if (op == 3)
				vals.remove(v);
			else if (!vals.contains(v))
				vals.add(v);
		attr.put("values", vals);
	}
}
