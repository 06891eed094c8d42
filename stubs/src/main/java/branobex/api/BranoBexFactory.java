// Stand-in for the host platform API class branobex.api.BranoBexFactory (hands out the current context).
package branobex.api;

import branobex.tools.GeneralException;

public class BranoBexFactory {

	private static final BranoBexContext CONTEXT = new BranoBexContext();

	public static BranoBexContext getCurrentContext() throws GeneralException {
		return CONTEXT;
	}
}
