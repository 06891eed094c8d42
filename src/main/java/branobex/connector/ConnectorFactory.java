package branobex.connector;

import java.lang.reflect.InvocationTargetException;

import branobex.object.Application;
import branobex.tools.GeneralException;

/**
 * Creates connectors by class name for an application, as the host does when
 * it loads a connector.
 */
public class ConnectorFactory {

    /**
     * Creates the connector of the given class for the application. The class
     * needs a constructor taking the Application, or a default one after which
     * the application is set.
     */
    public static Connector createConnector(String className, Application application, String instance)
        throws GeneralException {

        if (className == null || className.trim().length() == 0) {
            throw new GeneralException("No connector class was given for application " + 
                                       (application != null ? application.getName() : null) + ".");
        }
        Connector connector;
        try {
            Class<?> clazz = Class.forName(className.trim());
            try {
                connector = (Connector) clazz.getConstructor(Application.class).newInstance(application);
            } catch (NoSuchMethodException e) {
                connector = (Connector) clazz.getConstructor().newInstance();
                connector.setApplication(application);
            }
        } catch (InvocationTargetException e) {
            throw new GeneralException(e.getTargetException());
        } catch (ClassNotFoundException e) {
            throw new GeneralException("Connector class [" + className + "] was not found.");
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new GeneralException(e);
        }
        connector.setInstance(instance);
        return connector;
    }
}
