package branobex.connector;

import java.util.Map;

import branobex.object.Rule;
import eldevan.ConnectorServices;

/**
 * ConnectorServices that the host hands to a connector when it can also run
 * Rule objects.
 */
public interface ExtendedConnectorServices extends ConnectorServices {

    Object runRule(Rule rule, Map<String, Object> ruleContext) throws Exception;
}
