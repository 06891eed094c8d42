/*
 * Adapts the base SCIM mapper so that every attribute counts as writable, required-attribute
 * checks do nothing, and an attribute named "password" is always returned. All other return
 * decisions go to the base class.
 */
package eldevan.connector.scim2;

import java.util.List;

import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;
import branobex.scim.common.SCIMValue;
import branobex.scim.common.SchemaAttribute;
import branobex.scim.mapping.Mapper;
import branobex.scim.mapping.MappingConfiguration;
import branobex.scim.mapping.ReflectionGetter;

public class SCIM2ConnectorMapper extends Mapper {

	public SCIM2ConnectorMapper(SCIMContext context, MappingConfiguration config) {
		super(context, config);
	}
	
	public SCIM2ConnectorMapper(SCIMContext context, MappingConfiguration config, ReflectionGetter getter) {
		super(context, config,getter);
	}

	protected boolean isWritableAttribute(SchemaAttribute scimAttribute) {
		return true;
	}

	protected void validateRequiredAttribute(SchemaAttribute scimAttribute,
			SCIMValue attrValue) throws SCIMException {
		return;
	}

	@Override
	protected boolean shouldReturnAttribute(String schemaId,
			boolean isCoreSchema, SchemaAttribute attrDef,
			List<String> requestedAttributes, List<String> excludedAttributes) {
		// This is an exact, case-sensitive match: "password" bypasses the requested and excluded
		// lists, while "Password" falls through to the base rule.
		if (attrDef.getName().equals("password")) {
			return true;
		}
		return super.shouldReturnAttribute(schemaId, isCoreSchema, attrDef,requestedAttributes, excludedAttributes);
	}
}
