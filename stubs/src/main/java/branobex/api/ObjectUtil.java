// Stand-in for the host platform API class branobex.api.ObjectUtil (helpers around host objects).
package branobex.api;

import branobex.connector.Connector;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.tools.GeneralException;

public class ObjectUtil {

	public static Application getLocalApplication(Connector connector) {
		return connector == null ? null : connector.getApplication();
	}

	public static void updateApplicationConfig(BranoBexContext context, Application app) throws GeneralException {
		if (context != null && app != null) {
			context.saveObject(app);
			context.commitTransaction();
		}
	}

	public static boolean isSecret(String name) {
		return ProvisioningPlan.isSecret(name);
	}
}
