/*
 * Wraps a SOAP PublicService port for a GMC console: server lookup, handheld listing and export,
 * lifecycle actions (enable, lock, temporary unlock code, wipe, disable), policy sets and role
 * membership. The constructor gets the port once from GMCWS.getPort with the WSDL URL and
 * credentials, and the methods then call that shared final port. Where a port call throws a
 * checked service exception, it is rethrown wrapped in RuntimeException with the original as
 * cause. Several actions return only the soft-error list of the service result, so warnings reach
 * the caller while failures surface as exceptions.
 */
package branobex.connector.goodMobile;

import gmcclientapp.ws.Application;
import gmcclientapp.ws.BulkServiceResult;
import gmcclientapp.ws.BulkServiceResultItem;
import gmcclientapp.ws.ConsoleEntity;
import gmcclientapp.ws.EMFDbAccessException;
import gmcclientapp.ws.EMFException;
import gmcclientapp.ws.EnableHandheld;
import gmcclientapp.ws.ExportHandheldItem;
import gmcclientapp.ws.GUIDs;
import gmcclientapp.ws.Handheld;
import gmcclientapp.ws.HandheldAttribute;
import gmcclientapp.ws.HandheldException;
import gmcclientapp.ws.PolicySet;
import gmcclientapp.ws.PolicySetNotFoundException;
import gmcclientapp.ws.PublicService;
import gmcclientapp.ws.Role;
import gmcclientapp.ws.Server;
import gmcclientapp.ws.ServerList;
import gmcclientapp.ws.ServiceResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoodClient {

	/**
	 * Created once in the constructor and shared by the calls below; the class keeps no other
	 * state.
	 */
	private final PublicService port;
	
	public GoodClient(URL wsdlLocation, String username, String password) {
		// get our wsdl connection
		port = GMCWS.getPort(wsdlLocation, username, password);
	}

	// ---------------------------------------------------------------- //
	//
	// Servers
	//
	// ---------------------------------------------------------------- //

	public ServerList getAllServers() {
		return port.getAllServers();
	}

	// ---------------------------------------------------------------- //
	//
	// Handhelds
	//
	// ---------------------------------------------------------------- //

	public List<Handheld> getAPageOfHandhelds(int startIndex, int pageSize) {

		Boolean sortAscending = Boolean.TRUE;

		// Results come sorted ascending by the EMAIL attribute; startIndex and pageSize are passed
		// to the service unchanged.
		List<Handheld> result = port.listAllHandhelds(
				startIndex, pageSize,
				HandheldAttribute.EMAIL,
				sortAscending);

		return result;
	}

	public ExportHandheldItem exportHandheld(String handheldGuid) {

		ExportHandheldItem handheld = null;
		try {
			handheld = port.exportHandheld(handheldGuid);
		} catch (EMFException ex) {
			// Wrapping the checked EMFException keeps the cause while sparing callers a throws
			// clause.
			throw new RuntimeException(ex);
		}

		return handheld;
	}

	public List<String> getAppsForHandheld(String handheldGUID)
			throws RuntimeException {

		List<Application> apps;
		try {
			apps = port.getAppsForHandheld(handheldGUID);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		// Keeps only each Application's name, in the order the service returned them.
		List<String> appNames = new ArrayList<String>();
		Iterator<Application> it = apps.iterator();
		while (it.hasNext()) {
			Application app = it.next();
			appNames.add(app.getName());
		}
		return appNames;
	}

	// ---------------------------------------------------------------- //
	//
	// GMC Lifecycle provisioning
	//
	// ---------------------------------------------------------------- //

	public List<String> lockHandheld(String handheldGuid)
			throws RuntimeException {
		try {
			ServiceResult sr = port.lockHandheld(handheldGuid);
			// The caller gets just the soft-error list; the rest of the ServiceResult is dropped.
			return sr.getSoftErrors();
		} catch (EMFException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public ServiceResult getHandheldTemporaryUnlockCode(String handheldGuid, String deviceId)
			throws RuntimeException {
		try {
			// Unlike lock and disable, the whole ServiceResult is returned to the caller.
			return port.getHandheldTemporaryUnlockCode(handheldGuid, deviceId);
		} catch (EMFException ex) {
			throw new RuntimeException(ex);
		}
	}

	public List<String> disableHandheld(String handheldGuid)
			throws RuntimeException {
		try {
			ServiceResult sr = port.disableHandheld(handheldGuid);
			return sr.getSoftErrors();
		} catch (EMFException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public String getServerGuidByName(String serverName) {
		
		String guid = port.getServerGuidByName(serverName);
		String err = "Unable to find GMM server " + serverName;
		// A null GUID and an empty GUID are treated alike and raise the same error.
		if (guid == null) {
			throw new RuntimeException(err);
		}
		if (guid.isEmpty()) {
			throw new RuntimeException(err);
		}
		return guid;
	}

	public String pickAGMMServer(String serverName) {

		// Only servers of product type GMM are candidates.
		ServerList gmmServers = port.getServersByProductType("GMM");

		List<Server> servers = gmmServers.getItems();
		if (servers.isEmpty()) {
			throw new RuntimeException("Unable to find any GMM servers");
		}
		// With no name the choice is clear only when exactly one GMM server exists; for example,
		// two servers and a null name throw "Multiple GMM servers exist".
		if (null == serverName) {
			if (1 != servers.size()) {
				throw new RuntimeException("Multiple GMM servers exist");
			}

			Server server = servers.get(0);
			return server.getGuid();
		}

		// find our desired server
		Iterator<Server> it = servers.iterator();
		while (it.hasNext()) {
			Server gmm = it.next();
			// Hostnames must match exactly by equals; the first match wins, and no match returns
			// null rather than throwing.
			if (gmm.getHostname().equals(serverName)) {
				return gmm.getGuid();
			}
		}
		return null;
	}

	public String enableHandheld(Map<String, String> attrs)
			throws RuntimeException {
		// Reads the keys "GMM Server", "DN" and "Policy Set" from attrs; a missing key sends null
		// in that field. The server GUID is appended to the request's server list.
		EnableHandheld params = new EnableHandheld();

		// unwrap the map
		params.getServerGUIDs().add(attrs.get("GMM Server"));
		params.setUserDN(attrs.get("DN"));
		params.setPolicySetGUID(attrs.get("Policy Set"));

		String handheldGuid = null;
		try {
			handheldGuid = port.enableHandheld(params);
		} catch (EMFException ex) {
			throw new RuntimeException(ex);
		}

		// The GUID returned by the service identifies the new handheld for the other handheld
		// methods here.
		return handheldGuid;
	}
	
	// ---------------------------------------------------------------- //
	//
	// GMC Policies
	//
	// ---------------------------------------------------------------- //

	public List<PolicySet> listPolicySets() {

		List<PolicySet> policySets = port.listPolicySets();

		return policySets;
	}

	// ---------------------------------------------------------------- //
	//
	// GMC Roles and Role Membership
	//
	// ---------------------------------------------------------------- //

	public List<Role> listRoles() throws RuntimeException {

		List<Role> roles;
		try {
			roles = port.listRoles();
		} catch (EMFDbAccessException e) {
			throw new RuntimeException(e);
		}
		return roles;
	}

	public List<ConsoleEntity> listRoleMembers(String roleGuid)
			throws RuntimeException {

		List<ConsoleEntity> members;
		// EMFDbAccessException and EMFException are caught separately but wrapped the same way.
		try {
			members = port.listRoleMembers(roleGuid);
		} catch (EMFDbAccessException e) {
			throw new RuntimeException(e);
		} catch (EMFException e) {
			throw new RuntimeException(e);
		}
		return members;
	}

	public List<ConsoleEntity> assignRole(String roleGuid,
			List<String> nativeGuid) {

		return null;
	}

	public void revokeRoles(String roleGuid, List<String> consoleEntityGuid)
			throws RuntimeException {

		try {
			port.revokeRole(roleGuid, consoleEntityGuid);
		} catch (EMFDbAccessException e) {
			throw new RuntimeException(e);
		} catch (EMFException e) {
			throw new RuntimeException(e);
		}
	}

	public List<String> setHandheldsPolicySets(String handheldGUID,
			String policySetGUID) throws RuntimeException {

		BulkServiceResult bsr = null;
		// The bulk call takes a GUIDs list, so the single handheld GUID is wrapped as a one-item
		// list.
		GUIDs guids = guidToGuids(handheldGUID);

		try {
			bsr = port.setHandheldsPolicySet(guids, policySetGUID);
		} catch (PolicySetNotFoundException ex) {
			throw new RuntimeException(ex);
		}
		// Only the first result item is read, matching the one GUID sent; a non-empty hard error
		// becomes an exception, otherwise its soft errors are returned.
		BulkServiceResultItem bsri = bsr.getItems().get(0);
		if (!bsri.getHardError().isEmpty()) {
			throw new RuntimeException("Unable to set Policy Set '"
					+ policySetGUID + "' for '" + handheldGUID + "': "
					+ bsri.getHardError());
		}
		return bsri.getSoftErrors();
	}

	public List<String> wipeHandheld(String handheldGuid, Boolean justAppData) {
		// justAppData is forwarded unchanged; EMFException and HandheldException are both wrapped
		// in RuntimeException.
		try {
			ServiceResult sr = port.wipeHandheld(handheldGuid, justAppData);
			return sr.getSoftErrors();
		} catch (EMFException ex) {
			throw new RuntimeException(ex);
		} catch (HandheldException ex) {
			throw new RuntimeException(ex);
		}
	}

	private GUIDs guidToGuids(String guid) {

		GUIDs params = new GUIDs();
		params.getItems().add(guid);
		return params;
	}
}
