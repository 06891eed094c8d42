// Stand-in for the host platform interface branobex.scim.common.SCIMContext (the SCIM schemas and resource types known to a client).
package branobex.scim.common;

public interface SCIMContext {

	ResourceType getResourceType(String name) throws SCIMException;

	Schema getSchema(String id) throws SCIMException;
}
