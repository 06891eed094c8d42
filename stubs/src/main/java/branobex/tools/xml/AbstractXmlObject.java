// Stand-in for the host platform's base of objects that render themselves as XML (branobex.tools.xml.AbstractXmlObject).
package branobex.tools.xml;

import branobex.tools.GeneralException;

public abstract class AbstractXmlObject {
    public abstract String toXml() throws GeneralException;
}
