// Stand-in for the ERP account behind the SuiteTalk web service: employees, roles and entity custom
// fields in memory, loaded from and written back to the JSON file the endpoint's file: URL names.
// An employee is kept as its Employee properties (RecordRefs as {internalId, name}, dates as ISO
// timestamps with offset), "roles" (role ids; names from the account's "roles") and "custom"
// (custom field id to value); passwords are kept apart and never read back.
package com.netsuite.webservices.platform_2012_1;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.netsuite.webservices.lists.employees_2012_1.Employee;
import com.netsuite.webservices.lists.employees_2012_1.EmployeeRoles;
import com.netsuite.webservices.lists.employees_2012_1.EmployeeRolesList;
import com.netsuite.webservices.lists.employees_2012_1.EmployeeSearch;
import com.netsuite.webservices.platform.common_2012_1.EmployeeSearchBasic;
import com.netsuite.webservices.platform.common_2012_1.types.GlobalSubscriptionStatus;
import com.netsuite.webservices.platform.core_2012_1.BaseRef;
import com.netsuite.webservices.platform.core_2012_1.BooleanCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.CustomFieldList;
import com.netsuite.webservices.platform.core_2012_1.CustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.CustomizationRef;
import com.netsuite.webservices.platform.core_2012_1.CustomizationRefList;
import com.netsuite.webservices.platform.core_2012_1.CustomizationType;
import com.netsuite.webservices.platform.core_2012_1.DateCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.DoubleCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.GetCustomizationIdResult;
import com.netsuite.webservices.platform.core_2012_1.LongCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.Passport;
import com.netsuite.webservices.platform.core_2012_1.Record;
import com.netsuite.webservices.platform.core_2012_1.RecordList;
import com.netsuite.webservices.platform.core_2012_1.RecordRef;
import com.netsuite.webservices.platform.core_2012_1.SearchRecord;
import com.netsuite.webservices.platform.core_2012_1.SearchResult;
import com.netsuite.webservices.platform.core_2012_1.SearchStringField;
import com.netsuite.webservices.platform.core_2012_1.Status;
import com.netsuite.webservices.platform.core_2012_1.StringCustomFieldRef;
import com.netsuite.webservices.platform.core_2012_1.types.GetCustomizationType;
import com.netsuite.webservices.platform.core_2012_1.types.RecordType;
import com.netsuite.webservices.platform.faults_2012_1.InvalidCredentialsFault;
import com.netsuite.webservices.platform.messages_2012_1.ReadResponse;
import com.netsuite.webservices.platform.messages_2012_1.WriteResponse;
import com.netsuite.webservices.setup.customization_2012_1.CustomizationFieldType;
import com.netsuite.webservices.setup.customization_2012_1.EntityCustomField;

class NetSuiteAccount {
	private static final Map<String, NetSuiteAccount> OPEN = new HashMap<String, NetSuiteAccount>();
	private static final String NO_RECORD = "RCRD_DSNT_EXIST";

	private final File file;
	private final JSONObject data;
	private final Map<String, List<Employee>> searches = new HashMap<String, List<Employee>>();
	private final Map<String, Integer> pageSizes = new HashMap<String, Integer>();

	private NetSuiteAccount(File file) throws Exception {
		this.file = file;
		this.data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Only file: URLs are accepted, where the service is reached over HTTPS. Each file is read on
	 * its first open, and the same account object is handed out after that, so later changes made
	 * to the file by other means are not seen.
	 */
	static synchronized NetSuiteAccount open(URL url) throws Exception {
		if (!"file".equals(url.getProtocol()))
			throw new IllegalArgumentException("The stand-in serves file: URLs only, not " + url);
		File file = new File(url.getPath());
		NetSuiteAccount account = OPEN.get(file.getAbsolutePath());
		if (account == null) {
			account = new NetSuiteAccount(file);
			OPEN.put(file.getAbsolutePath(), account);
		}
		return account;
	}

	synchronized String login(Passport p) throws InvalidCredentialsFault {
		if (p.getAccount() == null || !p.getAccount().equalsIgnoreCase(data.getString("account")))
			throw new InvalidCredentialsFault("You have entered an invalid email address or account number. Please try again.");
		JSONObject emp = null;
		for (Object o : data.getJSONArray("employees"))
			if (p.getEmail() != null && p.getEmail().equalsIgnoreCase(((JSONObject) o).optString("email")))
				emp = (JSONObject) o;
		if (emp == null)
			throw new InvalidCredentialsFault("You have entered an invalid email address or account number. Please try again.");
		String id = emp.getString("internalId");
		if (p.getPassword() == null || !p.getPassword().equals(data.getJSONObject("passwords").optString(id, null)))
			throw new InvalidCredentialsFault("You have entered an invalid email address or password. Please try again.");
		if (emp.optBoolean("isInactive") || !emp.optBoolean("giveAccess"))
			throw new InvalidCredentialsFault("Your access has been deactivated. Please ask your administrator to re-activate it.");
		JSONArray roles = emp.optJSONArray("roles");
		if (p.getRole() != null && (roles == null || !roles.toList().contains(p.getRole().getInternalId())))
			throw new InvalidCredentialsFault("You do not have access to role " + p.getRole().getInternalId() + ".");
		return id;
	}

	/**
	 * Only employee RecordRefs and CustomizationRefs are looked up in this stub. Any other ref, of
	 * any record type the service would read, comes back with the record-does-not-exist status.
	 */
	synchronized ReadResponse get(BaseRef ref) {
		ReadResponse r = new ReadResponse();
		Record record = null;
		if (ref instanceof RecordRef && RecordType.employee.equals(((RecordRef) ref).getType())) {
			JSONObject emp = employee(((RecordRef) ref).getInternalId());
			record = emp == null ? null : toEmployee(emp);
		} else if (ref instanceof CustomizationRef) {
			JSONObject f = customField(((CustomizationRef) ref).getInternalId());
			if (f != null) {
				EntityCustomField field = new EntityCustomField();
				field.setInternalId(f.getString("internalId"));
				field.setLabel(f.getString("label"));
				field.setFieldType(CustomizationFieldType.fromString(f.getString("fieldType")));
				field.setAppliesToEmployee(f.optBoolean("appliesToEmployee"));
				record = field;
			}
		}
		r.setRecord(record);
		r.setStatus(record != null ? Status.of(true, null, null) : Status.of(false, NO_RECORD, "That record does not exist."));
		return r;
	}

	/**
	 * Only Employee records are added or updated in this stub, while the service writes all record
	 * types. Any other record gets a failed status here.
	 */
	synchronized WriteResponse write(Record record, boolean add) {
		WriteResponse r = new WriteResponse();
		if (!(record instanceof Employee)) {
			r.setStatus(Status.of(false, "INVALID_RCRD_TYPE", "This record type is not served here."));
			return r;
		}
		Employee e = (Employee) record;
		JSONObject emp;
		if (add) {
			if (e.getEntityId() == null || e.getEntityId().isEmpty()) {
				r.setStatus(Status.of(false, "USER_ERROR", "Please enter value(s) for: Name"));
				return r;
			}
			for (Object o : data.getJSONArray("employees"))
				if (e.getEntityId().equalsIgnoreCase(((JSONObject) o).optString("entityId"))) {
					r.setStatus(Status.of(false, "DUP_ENTITY", "This entity already exists."));
					return r;
				}
			int n = data.optInt("nextId", 1000);
			data.put("nextId", n + 1);
			emp = new JSONObject().put("internalId", String.valueOf(n)).put("isInactive", false).put("giveAccess", false);
			data.getJSONArray("employees").put(emp);
		} else {
			emp = employee(e.getInternalId());
			if (emp == null) {
				r.setStatus(Status.of(false, NO_RECORD, "That record does not exist."));
				return r;
			}
		}
		if (e.getPassword() != null && !e.getPassword().equals(e.getPassword2())) {
			r.setStatus(Status.of(false, "PASSWORD_MISMATCH", "The passwords do not match."));
			return r;
		}
		fromEmployee(e, emp);
		save();
		RecordRef ref = new RecordRef();
		ref.setInternalId(emp.getString("internalId"));
		ref.setType(RecordType.employee);
		r.setBaseRef(ref);
		r.setStatus(Status.of(true, null, null));
		return r;
	}

	/**
	 * The ref's type is ignored here: any RecordRef whose internal id matches an employee deletes
	 * that employee, where the service deletes the record of the type the ref names.
	 */
	synchronized WriteResponse delete(BaseRef ref) {
		WriteResponse r = new WriteResponse();
		JSONArray emps = data.getJSONArray("employees");
		String id = ref instanceof RecordRef ? ((RecordRef) ref).getInternalId() : null;
		for (int i = 0; i < emps.length(); i++)
			if (emps.getJSONObject(i).getString("internalId").equals(id)) {
				emps.remove(i);
				data.getJSONObject("passwords").remove(id);
				save();
				r.setBaseRef(ref);
				r.setStatus(Status.of(true, null, null));
				return r;
			}
		r.setStatus(Status.of(false, NO_RECORD, "That record does not exist."));
		return r;
	}

	/** Employees whose entity id and email match the basic criteria, the first page of them. */
	synchronized SearchResult search(SearchRecord search, int pageSize) {
		// Only the entity id and email criteria of the basic employee search are applied here,
		// while the service filters on every criterion the search record sets. Other search
		// records fail in this stub.
		EmployeeSearchBasic basic = search instanceof EmployeeSearch ? ((EmployeeSearch) search).getBasic()
				: search instanceof EmployeeSearchBasic ? (EmployeeSearchBasic) search : null;
		if (basic == null) {
			SearchResult r = new SearchResult();
			r.setStatus(Status.of(false, "INVALID_SRCH", "This search is not served here."));
			return r;
		}
		List<Employee> found = new ArrayList<Employee>();
		for (Object o : data.getJSONArray("employees")) {
			JSONObject emp = (JSONObject) o;
			if (matches(basic.getEntityId(), emp.optString("entityId", null)) && matches(basic.getEmail(), emp.optString("email", null)))
				found.add(toEmployee(emp));
		}
		// Results are kept under a random id and never dropped in this stub, so page can serve
		// them for the life of the process, unlike the service, whose search ids expire.
		String id = UUID.randomUUID().toString();
		searches.put(id, found);
		pageSizes.put(id, pageSize);
		return page(id, 1);
	}

	synchronized SearchResult page(String searchId, int pageIndex) {
		SearchResult r = new SearchResult();
		List<Employee> found = searches.get(searchId);
		if (found == null) {
			r.setStatus(Status.of(false, "INVALID_SEARCH", "The search id is not valid."));
			return r;
		}
		int size = pageSizes.get(searchId);
		int pages = (found.size() + size - 1) / size;
		List<Employee> page = found.subList(Math.min(found.size(), (pageIndex - 1) * size), Math.min(found.size(), pageIndex * size));
		RecordList list = new RecordList();
		list.setRecord(page.toArray(new Record[page.size()]));
		r.setRecordList(list);
		r.setSearchId(searchId);
		r.setPageIndex(pageIndex);
		r.setPageSize(size);
		r.setTotalPages(pages);
		r.setTotalRecords(found.size());
		r.setStatus(Status.of(true, null, null));
		return r;
	}

	synchronized GetCustomizationIdResult customizationIds(CustomizationType type) {
		GetCustomizationIdResult r = new GetCustomizationIdResult();
		// Only entity custom fields are listed in this stub; the service also lists other
		// customization types, which get a failed status here.
		if (type == null || !GetCustomizationType.entityCustomField.equals(type.getGetCustomizationType())) {
			r.setStatus(Status.of(false, "INVALID_CSTM_FIELD_TYPE", "This customization type is not served here."));
			return r;
		}
		JSONArray fields = data.getJSONArray("customFields");
		CustomizationRef[] refs = new CustomizationRef[fields.length()];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = new CustomizationRef();
			refs[i].setInternalId(fields.getJSONObject(i).getString("internalId"));
			refs[i].setType(RecordType.entityCustomField);
		}
		CustomizationRefList list = new CustomizationRefList();
		list.setCustomizationRef(refs);
		r.setCustomizationRefList(list);
		r.setTotalRecords(refs.length);
		r.setStatus(Status.of(true, null, null));
		return r;
	}

	private static boolean matches(SearchStringField f, String value) {
		if (f == null || f.getOperator() == null)
			return true;
		String v = value == null ? "" : value.toLowerCase();
		String s = f.getSearchValue() == null ? "" : f.getSearchValue().toLowerCase();
		switch (f.getOperator().getValue()) {
		case "is": return v.equals(s);
		case "isNot": return !v.equals(s);
		case "contains": return v.contains(s);
		case "startsWith": return v.startsWith(s);
		// Operators the service also accepts, such as doesNotContain or empty, throw
		// IllegalArgumentException here instead of filtering.
		default: throw new IllegalArgumentException("Search operator " + f.getOperator() + " is not served here.");
		}
	}

	// ---- Employee <-> JSON ----

	private Employee toEmployee(JSONObject emp) {
		Employee e = new Employee();
		try {
			for (PropertyDescriptor p : java.beans.Introspector.getBeanInfo(Employee.class).getPropertyDescriptors()) {
				Object v = emp.opt(p.getName());
				if (v == null || p.getWriteMethod() == null || p.getName().startsWith("password"))
					continue;
				Class<?> t = p.getPropertyType();
				Object value = t == String.class ? v.toString()
						: t == Boolean.class ? (Object) Boolean.valueOf(v.toString())
						: t == Calendar.class ? GregorianCalendar.from(OffsetDateTime.parse(v.toString()).atZoneSameInstant(ZoneId.of("America/Los_Angeles")))
						: t == RecordRef.class ? ref(((JSONObject) v).optString("internalId", null), ((JSONObject) v).optString("name", null))
						: t == GlobalSubscriptionStatus.class ? GlobalSubscriptionStatus.fromString(v.toString()) : null;
				if (value != null)
					p.getWriteMethod().invoke(e, value);
			}
		} catch (Exception x) {
			throw new IllegalStateException("Cannot read employee " + emp.opt("internalId"), x);
		}
		JSONArray roles = emp.optJSONArray("roles");
		if (roles != null) {
			EmployeeRoles[] list = new EmployeeRoles[roles.length()];
			for (int i = 0; i < list.length; i++) {
				list[i] = new EmployeeRoles();
				list[i].setSelectedRole(ref(roles.getString(i), data.getJSONObject("roles").optString(roles.getString(i), null)));
			}
			EmployeeRolesList erl = new EmployeeRolesList();
			erl.setRoles(list);
			e.setRolesList(erl);
		}
		JSONObject custom = emp.optJSONObject("custom");
		if (custom != null) {
			List<CustomFieldRef> refs = new ArrayList<CustomFieldRef>();
			for (String id : custom.keySet()) {
				JSONObject f = customField(id);
				String type = f == null ? "_freeFormText" : f.getString("fieldType");
				String v = String.valueOf(custom.get(id));
				CustomFieldRef ref;
				if ("_checkBox".equals(type)) {
					ref = new BooleanCustomFieldRef();
					((BooleanCustomFieldRef) ref).setValue(Boolean.parseBoolean(v));
				} else if (type.equals("_date") || type.equals("_datetime") || type.equals("_timeOfDay")) {
					ref = new DateCustomFieldRef();
					((DateCustomFieldRef) ref).setValue(GregorianCalendar.from(OffsetDateTime.parse(v).atZoneSameInstant(ZoneId.of("America/Los_Angeles"))));
				} else if (type.equals("_integerNumber")) {
					ref = new LongCustomFieldRef();
					((LongCustomFieldRef) ref).setValue(Long.parseLong(v));
				} else if (type.equals("_decimalNumber") || type.equals("_currency") || type.equals("_percent")) {
					ref = new DoubleCustomFieldRef();
					((DoubleCustomFieldRef) ref).setValue(Double.parseDouble(v));
				} else {
					ref = new StringCustomFieldRef();
					((StringCustomFieldRef) ref).setValue(v);
				}
				ref.setInternalId(id);
				refs.add(ref);
			}
			CustomFieldList cfl = new CustomFieldList();
			cfl.setCustomField(refs.toArray(new CustomFieldRef[refs.size()]));
			e.setCustomFieldList(cfl);
		}
		return e;
	}

	/** The properties the request sets go into the stored employee; the rest stay as they are. */
	private void fromEmployee(Employee e, JSONObject emp) {
		try {
			for (PropertyDescriptor p : java.beans.Introspector.getBeanInfo(Employee.class).getPropertyDescriptors()) {
				if (p.getReadMethod() == null || p.getWriteMethod() == null || "internalId".equals(p.getName()) || p.getName().startsWith("password"))
					continue;
				Object v = p.getReadMethod().invoke(e);
				if (v instanceof String || v instanceof Boolean)
					emp.put(p.getName(), v);
				else if (v instanceof Calendar)
					emp.put(p.getName(), OffsetDateTime.ofInstant(((Calendar) v).toInstant(), ZoneId.of("America/Los_Angeles")).toString());
				else if (v instanceof RecordRef)
					emp.put(p.getName(), new JSONObject().put("internalId", ((RecordRef) v).getInternalId()).put("name", ((RecordRef) v).getName()));
				else if (v instanceof GlobalSubscriptionStatus)
					emp.put(p.getName(), ((GlobalSubscriptionStatus) v).getValue());
			}
		} catch (Exception x) {
			throw new IllegalStateException("Cannot write employee " + emp.opt("internalId"), x);
		}
		if (e.getPassword() != null)
			data.getJSONObject("passwords").put(emp.getString("internalId"), e.getPassword());
		EmployeeRolesList erl = e.getRolesList();
		if (erl != null && erl.getRoles() != null) {
			JSONArray roles = erl.getReplaceAll() == null || erl.getReplaceAll() ? new JSONArray()
					: emp.optJSONArray("roles") == null ? new JSONArray() : emp.getJSONArray("roles");
			for (EmployeeRoles r : erl.getRoles())
				if (r.getSelectedRole() != null && !roles.toList().contains(r.getSelectedRole().getInternalId()))
					roles.put(r.getSelectedRole().getInternalId());
			emp.put("roles", roles);
		}
		CustomFieldList cfl = e.getCustomFieldList();
		if (cfl != null && cfl.getCustomField() != null) {
			JSONObject custom = emp.optJSONObject("custom") == null ? new JSONObject() : emp.getJSONObject("custom");
			for (CustomFieldRef ref : cfl.getCustomField()) {
				Object v = ref instanceof BooleanCustomFieldRef ? ((BooleanCustomFieldRef) ref).isValue()
						: ref instanceof StringCustomFieldRef ? ((StringCustomFieldRef) ref).getValue()
						: ref instanceof DateCustomFieldRef ? OffsetDateTime.ofInstant(((DateCustomFieldRef) ref).getValue().toInstant(), ZoneId.of("America/Los_Angeles")).toString()
						: ref instanceof LongCustomFieldRef ? ((LongCustomFieldRef) ref).getValue()
						: ref instanceof DoubleCustomFieldRef ? (Object) ((DoubleCustomFieldRef) ref).getValue() : null;
				custom.put(ref.getInternalId(), v);
			}
			emp.put("custom", custom);
		}
	}

	private static RecordRef ref(String id, String name) {
		RecordRef r = new RecordRef();
		r.setInternalId(id);
		r.setName(name);
		return r;
	}

	private JSONObject employee(String id) {
		for (Object o : data.getJSONArray("employees"))
			if (((JSONObject) o).getString("internalId").equals(id))
				return (JSONObject) o;
		return null;
	}

	private JSONObject customField(String id) {
		for (Object o : data.getJSONArray("customFields"))
			if (((JSONObject) o).getString("internalId").equalsIgnoreCase(id))
				return (JSONObject) o;
		return null;
	}

	private void save() {
		try {
			Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot save the account to " + file, e);
		}
	}
}
