package branobex.connector;

import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.tools.GeneralException;

/**
 * Application templates: the host keeps one template application for each application type, named
 * after the type.
 */
public class DefaultApplicationFactory {

    /** The template application of the given type, or null if the host has none. */
    public static Application getTemplateByType(String type) throws GeneralException {
        if (type == null) return null;
        return BranoBexFactory.getCurrentContext().getObjectByName(Application.class, type);
    }
}
