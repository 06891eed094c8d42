// Stand-in for jt400's com.ibm.as400.access.Permission (the authorities of an object, named by its path
// /QSYS.LIB/LIB.LIB/NAME.TYPE or LIB/NAME), from the objects of IbmiSystem.
package com.ibm.as400.access;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Permission {

    private final Map<String, Object> authorities = new LinkedHashMap<String, Object>();

    /**
     * Unlike jt400, this stub matches the object by library and name only and ignores the type in
     * the path, so the first object of that name wins.
     */
    @SuppressWarnings("unchecked")
    public Permission(AS400 system, String path) throws AS400Exception, AS400SecurityException, ConnectionDroppedException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException, java.io.UnsupportedEncodingException {
        String p = path.toUpperCase().replace("/QSYS.LIB/", "").replace(".LIB/", "/");
        String lib = p.contains("/") ? p.substring(0, p.indexOf('/')) : "*LIBL";
        String obj = p.substring(p.indexOf('/') + 1);
        String name = obj.contains(".") ? obj.substring(0, obj.indexOf('.')) : obj;
        IbmiSystem s = system.system();
        synchronized (s) {
            for (Map<String, Object> o : s.objects)
                if (o.get("name").equals(name) && (lib.equals("*LIBL") || o.get("library").equals(lib))) {
                    if (o.get("authorities") instanceof Map) authorities.putAll((Map<String, Object>) o.get("authorities"));
                    return;
                }
        }
        throw new ObjectDoesNotExistException("CPF9801 Object " + path + " not found.");
    }

    public Enumeration<String> getAuthorizedUsers() {
        return new Vector<String>(authorities.keySet()).elements();
    }

    public UserPermission getUserPermission(String userID) {
        Object a = authorities.get(userID == null ? null : userID.toUpperCase());
        return a == null ? null : new QSYSPermission(userID.toUpperCase(), a.toString());
    }
}
