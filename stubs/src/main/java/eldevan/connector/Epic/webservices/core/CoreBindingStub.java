// Stand-in for the generated Axis 1 binding of the core record service (the vendor WSDL is not in the
// tree): getRecords lists EpicStore's users (INI "EMP") or departments (INI "DEP") a page at a time,
// getCategories lists the categories of an item; a call carrying the Axis 1 Stub's user name and
// password is refused unless they are a user of EpicStore and that user's password (a call without
// them, as the connector's first category lookup makes, is served).
package eldevan.connector.Epic.webservices.core;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.connector.Epic.webservices.EpicStore;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;

public class CoreBindingStub extends org.apache.axis.client.Stub {

    private final EpicStore store;

    public CoreBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        this.service = service;
        this.cachedEndpoint = endpointURL;
        // Every operation of this class answers from the in-memory EpicStore picked by the
        // endpoint URL, and no SOAP request is ever sent to that endpoint, unlike an Axis 1
        // generated binding, whose operations send their call to the cached endpoint.
        this.store = EpicStore.forUrl(endpointURL.toString());
    }

    public GetRecordsResultType getRecords(String type, RecordSearchCriteriaType criteria, RecordSearchStateType state, String user)
            throws RemoteException {
        login();
        List<ResultRecordType> all = new ArrayList<ResultRecordType>();
        String search = criteria.getSearchString() == null ? "" : criteria.getSearchString().replace("*", "").toLowerCase();
        if ("EMP".equals(criteria.getINI())) {
            for (Map.Entry<String, PersonnelManagementViewUser2Response> e : store.users.entrySet()) {
                String name = e.getValue().getName() == null ? "" : e.getValue().getName();
                if (name.toLowerCase().startsWith(search)) {
                    all.add(record(e.getKey(), name, e.getValue().getIsActive() ? "Active" : "Inactive"));
                }
            }
        } else if ("DEP".equals(criteria.getINI())) {
            for (Map.Entry<String, String> e : store.departments.entrySet()) {
                if (e.getValue().toLowerCase().startsWith(search)) {
                    all.add(record(e.getKey(), e.getValue(), "Active"));
                }
            }
        } else {
            throw new org.apache.axis.AxisFault("INVALID-INI: " + criteria.getINI());
        }
        int from = state == null ? 0 : state.getPosition();
        int to = Math.min(all.size(), from + Math.max(1, criteria.getMaximumRecordsPerFetch()));
        GetRecordsResultType result = new GetRecordsResultType();
        result.setResultRecords(all.subList(Math.min(from, to), to).toArray(new ResultRecordType[0]));
        if (to < all.size()) {
            RecordSearchStateType next = new RecordSearchStateType();
            next.setPosition(to);
            result.setSearchStateContext(next);
        }
        return result;
    }

    private void login() throws RemoteException {
        String password = getUsername() == null ? null : store.passwords.get(getUsername());
        if (getUsername() != null && (password == null || !password.equals(getPassword()))) {
            throw new org.apache.axis.AxisFault("Authentication failed for user '" + getUsername() + "'.");
        }
    }

    private static ResultRecordType record(String id, String name, String status) {
        ResultRecordFieldType field = new ResultRecordFieldType();
        field.setTitle("Status");
        field.setValue(status);
        ResultRecordType record = new ResultRecordType();
        record.setID(id);
        record.setExternalID(id);
        record.setName(name);
        record.setAdditionalFields(new ResultRecordFieldType[] {field});
        return record;
    }

    public GetCategoriesResultType getCategories(String type, CategorySearchCriteriaType criteria, CategorySearchStateType state, String user)
            throws RemoteException {
        login();
        List<String[]> all = store.categories.containsKey(criteria.getItem()) ? store.category(criteria.getItem()) : new ArrayList<String[]>();
        int from = state == null ? 0 : state.getPosition();
        int to = Math.min(all.size(), from + Math.max(1, criteria.getMaximumCategoriesPerFetch()));
        List<CategoryType> page = new ArrayList<CategoryType>();
        for (String[] c : all.subList(Math.min(from, to), to)) {
            CategoryType category = new CategoryType();
            category.setNumber(c[0]);
            category.setTitle(c[1]);
            category.setAbbreviation(c[2]);
            page.add(category);
        }
        GetCategoriesResultType result = new GetCategoriesResultType();
        result.setCategories(page.toArray(new CategoryType[0]));
        if (to < all.size()) {
            CategorySearchStateType next = new CategorySearchStateType();
            next.setPosition(to);
            result.setSearchStateContext(next);
        }
        return result;
    }
}
