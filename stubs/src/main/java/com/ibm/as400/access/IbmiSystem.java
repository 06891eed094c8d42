// Stand-in IBM i system for the com.ibm.as400.access stand-in (not a jt400 class): user profiles (CL
// keyword -> value, a list for multi-valued keywords) and objects, kept in memory per system name, loaded
// from the work copy <as400.work>/<system name>.json (system property as400.work, default target/ibmi),
// first copied from <as400.dir>/<system name>.json (as400.dir, default examples/ibmi), and written back
// to the work copy after each change, so that a later run reads what an earlier one wrote:
// {"profiles": {NAME: {KEYWORD: value}}, "objects": [{"library", "name", "type", "owner", "authorities":
// {USER: AUTHORITY}, "data": ["*ADD", "*READ", ...]}]}. A profile with a GID other than *NONE is a group.
package com.ibm.as400.access;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

class IbmiSystem {

    private static final Map<Path, IbmiSystem> SYSTEMS = new HashMap<Path, IbmiSystem>();
    private Path work;

    final Map<String, Map<String, Object>> profiles = new TreeMap<String, Map<String, Object>>();
    final List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();

    @SuppressWarnings("unchecked")
    static synchronized IbmiSystem get(String name) throws AS400SecurityException {
        Path work = Paths.get(System.getProperty("as400.work", "target/ibmi"), name + ".json").toAbsolutePath();
        IbmiSystem s = SYSTEMS.get(work);
        if (s == null) {
            Path file = Files.exists(work) ? work : Paths.get(System.getProperty("as400.dir", "examples/ibmi"), name + ".json");
            if (!Files.exists(file))
                throw new AS400SecurityException("CPF1120 The system " + name + " is not known (no " + file + ").");
            s = new IbmiSystem();
            s.work = work;
            try {
                JSONObject js = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (Map.Entry<String, Object> e : js.getJSONObject("profiles").toMap().entrySet())
                    s.profiles.put(e.getKey().toUpperCase(), new LinkedHashMap<String, Object>((Map<String, Object>) e.getValue()));
                if (js.has("objects"))
                    for (Object o : js.getJSONArray("objects").toList()) s.objects.add((Map<String, Object>) o);
            } catch (Exception e) {
                throw new AS400SecurityException("Cannot read " + file + ": " + e);
            }
            SYSTEMS.put(work, s);
        }
        return s;
    }

    /** Writes the profiles and objects to the work copy. */
    synchronized void save() {
        try {
            JSONObject js = new JSONObject();
            js.put("profiles", profiles);
            js.put("objects", objects);
            Files.createDirectories(work.getParent());
            Files.write(work, js.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot write " + work + ": " + e, e);
        }
    }

    Map<String, Object> profile(String name) {
        return name == null ? null : profiles.get(name.toUpperCase());
    }

    static boolean isGroup(Map<String, Object> p) {
        Object gid = p.get("GID");
        return gid != null && !"*NONE".equals(gid.toString());
    }

    /** A sign-on: the profile exists, is enabled and its password matches. */
    synchronized void signon(String user, String password) throws AS400SecurityException {
        Map<String, Object> p = profile(user);
        if (p == null) throw new AS400SecurityException(AS400SecurityException.USERID_UNKNOWN, "CPF2204 User profile " + user + " not found.");
        if ("*DISABLED".equals(p.get("STATUS"))) throw new AS400SecurityException(AS400SecurityException.USERID_DISABLE, "CPF22E3 User profile " + user + " is disabled.");
        Object pwd = p.get("PASSWORD");
        if (pwd == null || "*NONE".equals(pwd) || !pwd.equals(password))
            throw new AS400SecurityException(AS400SecurityException.PASSWORD_INCORRECT, "CPF22E2 Password not correct for user profile " + user + ".");
        if ("*YES".equals(p.get("PWDEXP")))
            throw new AS400SecurityException(AS400SecurityException.PASSWORD_EXPIRED, "CPF22E4 Password for user profile " + user + " has expired.");
    }
}
