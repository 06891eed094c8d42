// Stand-in for jt400's com.ibm.as400.access.ObjectList (a list of objects): *USRPRF objects of library QSYS
// are the user profiles of IbmiSystem (name or generic name*).
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ObjectList {

    private final AS400 system;
    private final String library, name, type;
    private final List<Integer> attributes = new ArrayList<Integer>();

    public ObjectList(AS400 system, String library, String name, String type) {
        this.system = system;
        this.library = library;
        this.name = name.toUpperCase();
        this.type = type;
    }

    public void addObjectAttributeToRetrieve(int attribute) {
        attributes.add(attribute);
    }

    public void clearObjectAttributesToRetrieve() {
        attributes.clear();
    }

    /**
     * This stub lists only *USRPRF objects in QSYS or *LIBL, and any other type or library throws
     * ObjectDoesNotExistException, whereas jt400 lists whatever objects match.
     */
    public Enumeration<ObjectDescription> getObjects() throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException, RequestNotSupportedException {
        if (!"*USRPRF".equals(type) || !("QSYS".equals(library) || "*LIBL".equals(library)))
            throw new ObjectDoesNotExistException("CPF9801 No objects of type " + type + " in " + library + ".");
        Vector<ObjectDescription> list = new Vector<ObjectDescription>();
        IbmiSystem s = system.system();
        synchronized (s) {
            for (Map.Entry<String, Map<String, Object>> e : s.profiles.entrySet())
                if (name.equals("*ALL") || (name.endsWith("*") ? e.getKey().startsWith(name.substring(0, name.length() - 1)) : e.getKey().equals(name)))
                    list.add(new ObjectDescription(e.getKey(), e.getValue()));
        }
        return list.elements();
    }

    public void close() throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
    }
}
