/*
 * Fills the schema and resource-type maps of the base SCIM context by paging through a SCIM 2
 * service's /Schemas and /ResourceTypes endpoints with the given RestApi. Each init method first
 * runs the base initialization, then fetches every page and puts each entry into the base map, so
 * a fetched entry replaces any earlier one under the same key. JSONReader parses each response
 * into a ListResponse, and any failure during paging is rethrown as a ConnectorException.
 */
package eldevan.connector.scim2;

import connector.common.Util;

import java.io.InputStream;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.rest.RestApi;

import org.json.JSONArray;
import org.json.JSONException;

import branobex.scim.common.AbstractSCIMContext;
import branobex.scim.common.JSONReader;
import branobex.scim.common.ListResponse;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMException;
import branobex.scim.common.Schema;
import branobex.scim.common.SchemaAttribute;

public class SCIM2Context extends AbstractSCIMContext {
	private static final String SCIM2_RESOURCE_TYPES_ENDPOINT = "/ResourceTypes";
	private static final String SCIM2_SCHEMAS_ENDPOINT = "/Schemas";
	/**
	 * Supplies the base URL and the raw GET calls for both paging loops; it is set once, in the
	 * constructor.
	 */
	private RestApi _scimRestApi=null;
	public SCIM2Context(RestApi restApi) throws SCIMException {
		_scimRestApi=restApi;
	}

	@Override
	protected Map<String, Schema> getSchemaMap() throws SCIMException {
		return super.getSchemaMap();
	}
	@Override
	protected void initResourceTypeMap() throws SCIMException {
		super.initResourceTypeMap();
        ListResponse<ResourceType> resourceTypes = this.getResourceTypes();
        for (ResourceType type : resourceTypes.getResources()) {
            // Keyed by resource type name, so a later type with the same name replaces the earlier
            // one.
            super.getResourceTypeMap().put(type.getName(), type);
        }
    }
	@Override
	protected void initSchemaMap(JSONArray array) throws JSONException {
		super.initSchemaMap(array);
		try {
			ListResponse<Schema> schemas = this.getSchemas();
			for (Schema schema : schemas.getResources()) {
				// Keyed by schema id, or by schema name when the id is null.
				String key = null != schema.getId() ? schema.getId() : schema.getName();
				super.getSchemaMap().put(key, schema);
			}
		} catch (Exception e) {
			// The overridden signature allows only JSONException, so any failure, including a
			// ConnectorException from getSchemas, is wrapped in one.
			throw new JSONException(e);
		}
	}

	public ListResponse<Schema> getSchemas() {
		int startIndex = 1;
		// Pages hold 50 entries and start at index 1. With totalResults 120 the loop requests
		// starts 1, 51 and 101, then startIndex becomes 151 and the loop stops; with 0 results it
		// makes one request.
		int pageSize = 50;
		boolean stopIteration=false;
		int totalResults=0;
		ListResponse<Schema> schemas = new ListResponse<Schema>();
		try {
			
			while (!stopIteration) {
				String wsapiUrl = _scimRestApi.buildWsapiUrl();
				String getSchemasUrl = wsapiUrl.concat(new StringBuilder().append(SCIM2_SCHEMAS_ENDPOINT).append("?")
						.append("startIndex").append("=").append(startIndex)
						.append("&").append("count").append("=")
						.append(pageSize).toString());
				InputStream response = _scimRestApi.doRawGet(getSchemasUrl);
				ListResponse<Schema> schemaResult = readSchemaList(response);
				// readSchemaList builds a new list on every call, so this result is never null.
				totalResults = schemaResult.getTotalResults();
				if (schemaResult != null && !Util.isEmpty(schemaResult.getResources())) {
					for (Schema schemaResource : schemaResult.getResources()) {
						schemas.addResource(schemaResource);
					}
				}
				startIndex = startIndex + pageSize;
				// startIndex is 1-based, so the next page still has results while it equals totalResults
				if ( totalResults < startIndex) {
					stopIteration=true;
				}
			}
		return schemas;
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}
	
	public ListResponse<Schema> readSchemaList(InputStream response) throws SCIMException {
		// The empty anonymous subclass records Schema as the type argument in its class signature,
		// where reflection can read it.
		ListResponse<Schema> schemaList = new ListResponse<Schema>() {
        };

        if (response != null) {
            JSONReader jreader = new JSONReader(this);
            jreader.fromInputStream(response, schemaList, "ListResponse");
        }

        // Runs even when response is null, so an empty list still gets the base common attributes.
        super.appendCommonAttributes(schemaList);

        return schemaList;
    }
	
	public ListResponse<ResourceType> getResourceTypes() {
		int startIndex = 1;
		int pageSize = 50;
		boolean stopIteration=false;
		int totalResults=0;
		ListResponse<ResourceType> resourceTypes = new ListResponse<ResourceType>();
		try {
			while (!stopIteration) {
				String wsapiUrl = _scimRestApi.buildWsapiUrl();
				String getResourceTypesUrl = wsapiUrl.concat(new StringBuilder().append(SCIM2_RESOURCE_TYPES_ENDPOINT)
						.append("?").append("startIndex").append("=").append(startIndex).append("&").append("count")
						.append("=").append(pageSize).toString());
				InputStream response = _scimRestApi.doRawGet(getResourceTypesUrl);
				ListResponse<ResourceType> resourceTypeResult = readResourceTypeList(response);
				totalResults = resourceTypeResult.getTotalResults();
				if (resourceTypeResult != null && !Util.isEmpty(resourceTypeResult.getResources())) {
					for (ResourceType resource : resourceTypeResult.getResources()) {
						resourceTypes.addResource(resource);
					}
				}
				startIndex = startIndex + pageSize;
				// startIndex is 1-based, so the next page still has results while it equals totalResults
				if (totalResults < startIndex) {
					stopIteration = true;
				}
			}
			return resourceTypes;
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	public ListResponse<ResourceType> readResourceTypeList(InputStream response) throws SCIMException {
		ListResponse<ResourceType> resourceTypesList = new ListResponse<ResourceType>() {
		};
		// A null stream yields an empty list; unlike readSchemaList, this method appends no common
		// attributes.
		if (response != null) {
			JSONReader jreader = new JSONReader(this);
			jreader.fromInputStream(response, resourceTypesList, "ListResponse");
		}
		return resourceTypesList;
	}

	/**
	 * When the schema has no attribute named id, adds one that is a required, read-only,
	 * case-exact string and is always returned; a null schema is ignored.
	 */
	protected void appendCommonAttributes(Schema schema) {

		if (schema == null) {
			return;
		}

		// Only Schema id attribute may be missing
		SchemaAttribute attr = schema.getAttribute("id");

		if (attr == null) {
			attr = new SchemaAttribute();
			attr.setName("id");
			attr.setType(SchemaAttribute.Type.STRING);
			attr.setCaseExact(true);
			attr.setRequired(true);
			attr.setMutability(SchemaAttribute.Mutability.readOnly);
			attr.setReturned(SchemaAttribute.Returned.ALWAYS);
			schema.addAttribute(attr);
		}

	}
}
