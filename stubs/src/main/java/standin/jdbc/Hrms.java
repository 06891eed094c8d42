// Stand-in for the Oracle HRMS APIs the Oracle Applications HRMS connector calls (with StandinDriver, dialect oracle):
// HR_PERSON_API.update_person and HR_PHONE_API.create_or_update_phone on the rows of PER_ALL_PEOPLE_F and PER_PHONES
// (examples/oraclehrms/init.sql creates them), checking and raising each row's object version number.
package standin.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class Hrms {

    /** The call's parameters: declared values ('name', value ... '=>') and then 'p_name', value pairs; '@name' reads a declared value. */
    static Map<String, String> params(String[] args) {
        Map<String, String> vars = new HashMap<String, String>();
        Map<String, String> params = new HashMap<String, String>();
        int i = 0;
        for (; i + 1 < args.length && !"=>".equals(args[i]); i += 2) {
            vars.put(args[i], args[i + 1]);
        }
        for (i++; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            params.put(args[i], v != null && v.startsWith("@") ? vars.get(v.substring(1)) : v);
        }
        return params;
    }

    static SQLException locked(String what) {
        return new SQLException("ORA-20001: HR_7155_OBJECT_LOCKED: the " + what + " was changed by another user", "42000", 20001);
    }

    /** HR_PERSON_API.update_person: the person's email and employee number, as CORRECTION of the current row or as a new dated row. */
    public static void updatePerson(Connection c, String... args) throws SQLException {
        Map<String, String> p = params(args);
        String person = p.get("p_person_id");
        String where = " where PERSON_ID = cast(? as int) and EFFECTIVE_START_DATE <= SYSDATE and EFFECTIVE_END_DATE >= trunc(SYSDATE)";
        if (Hana.count(c, "select count(*) from PER_ALL_PEOPLE_F" + where + " and OBJECT_VERSION_NUMBER = cast(? as int)", person,
                       p.get("p_object_version_number")) == 0) {
            throw locked("person " + person);
        }
        if (!"CORRECTION".equalsIgnoreCase(p.get("p_datetrack_update_mode"))) {
            // UPDATE: the current row ends yesterday and a copy starts today
            Hana.update(c, "insert into PER_ALL_PEOPLE_F select PERSON_ID, trunc(SYSDATE), EFFECTIVE_END_DATE, EMPLOYEE_NUMBER, FULL_NAME, FIRST_NAME,"
                           + " LAST_NAME, MIDDLE_NAMES, SEX, EMAIL_ADDRESS, MARITAL_STATUS, DATE_OF_BIRTH, PERSON_TYPE_ID, OBJECT_VERSION_NUMBER"
                           + " from PER_ALL_PEOPLE_F" + where, person);
            Hana.update(c, "update PER_ALL_PEOPLE_F set EFFECTIVE_END_DATE = trunc(SYSDATE) - 1" + where + " and EFFECTIVE_START_DATE < trunc(SYSDATE)", person);
        }
        Hana.update(c, "update PER_ALL_PEOPLE_F set EMAIL_ADDRESS = coalesce(?, EMAIL_ADDRESS), EMPLOYEE_NUMBER = coalesce(?, EMPLOYEE_NUMBER),"
                       + " OBJECT_VERSION_NUMBER = OBJECT_VERSION_NUMBER + 1" + where, p.get("p_email_address"), p.get("p_employee_number"), person);
    }

    /** HR_PHONE_API.create_or_update_phone: a new phone when p_phone_id is null, else the phone's new number. */
    public static void createOrUpdatePhone(Connection c, String... args) throws SQLException {
        Map<String, String> p = params(args);
        if (p.get("p_phone_id") == null) {
            if (Hana.count(c, "select count(*) from PER_ALL_PEOPLE_F where PERSON_ID = cast(? as int)", p.get("p_parent_id")) == 0) {
                throw new SQLException("ORA-20001: HR_PERSON_NOT_FOUND: person " + p.get("p_parent_id"), "42000", 20001);
            }
            Hana.update(c, "insert into PER_PHONES (PHONE_ID, DATE_FROM, PHONE_TYPE, PHONE_NUMBER, PARENT_ID, PARENT_TABLE, OBJECT_VERSION_NUMBER)"
                           + " values ((select coalesce(max(PHONE_ID), 0) + 1 from PER_PHONES), trunc(coalesce(cast(? as date), SYSDATE)), ?, ?,"
                           + " cast(? as int), ?, 1)", p.get("p_date_from"), p.get("p_phone_type"), p.get("p_phone_number"), p.get("p_parent_id"),
                        p.get("p_parent_table"));
        } else if (Hana.update(c, "update PER_PHONES set PHONE_NUMBER = ?, OBJECT_VERSION_NUMBER = OBJECT_VERSION_NUMBER + 1 where PHONE_ID = cast(? as int)"
                                  + " and OBJECT_VERSION_NUMBER = cast(? as int)", p.get("p_phone_number"), p.get("p_phone_id"),
                               p.get("p_object_version_number")) == 0) {
            throw locked("phone " + p.get("p_phone_id"));
        }
    }
}
