package branobex.connector;

import java.util.List;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/**
 * A connector over other applications rather than a managed system of its
 * own; it tells its type, default schemas, attributes and features.
 */
public interface LogicalConnector {

    String getConnectorType();

    List<Schema> getDefaultSchemas();

    List<AttributeDefinition> getDefaultAttributes();

    List<Application.Feature> getSupportedFeatures();
}
