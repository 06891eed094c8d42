package branobex.connector;

import java.util.Map;
import branobex.object.Schema;

public class OracleEBSConnector extends JDBCConnector {

    private boolean _useResponsibilityWithApplication;

    private String _effectiveDate;

    /**
     * Null means no filter: bulk reads then use the responsibility_id bound and ordering instead.
     */
    private String _filterCondition=null;

    /**
     * True by default, which restricts responsibilities to those active today.
     */
    private boolean _aggregateActiveGroups=true;

    private String getSQLForContractor(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        // csvList is spliced into both the outer and the inner select lists. Each entry must be a
        // bare FND_USER column name that still resolves after the fu.* and ROWNUMBERED_VIEW.*
        // wrappers.
        getAccountQuery.append(csvList);
        // The _TEMP columns hold the same dates as fixed 8-digit YYYYMMDD text, which compares
        // correctly as a string or a number. The slash form is for display.
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, NPW_NUMBER AS EMPLOYEE_NUMBER from ");

        getAccountQuery.append(" (select ROWNUMBERED_VIEW.* ");

        getAccountQuery.append(" from ");

        // get Person details related to User
        getAccountQuery.append(" (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_end_date desc) as ROWNUMBER_PERSON_ID, fujoinppf.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(" ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG from ");
        getAccountQuery.append(" (select * ");
        // Newest FND_USER per employee_id by creation_date; older accounts for the same employee
        // are dropped before the HR join.
        getAccountQuery.append(" from (select ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) AS ROWNUMBER,");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null) ");
        getAccountQuery.append(" where rownumber=1) fu join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        getAccountQuery.append(" (ppf.npw_number is not null) and  ");
        getAccountQuery.append(" ppf.effective_start_date <= sysdate) fujoinppf ) ROWNUMBERED_VIEW  where ROWNUMBERED_VIEW.ROWNUMBER_PERSON_ID=1) papf");
        getAccountQuery.append(" where papf.current_employee_flag is null ");

        getAccountQuery.append(" and exists");
        getAccountQuery.append(" (select 'CONT_REC' from Per_Periods_Of_Placement where date_start = ");
        getAccountQuery.append(" (select max(date_start) from Per_Periods_Of_Placement where person_id=papf.person_id ");
        getAccountQuery.append(" and Business_Group_Id=papf.Business_Group_Id and date_start <= sysdate) ");
        getAccountQuery.append(" and person_id=papf.person_id and Business_Group_Id=papf.Business_Group_Id and ");
        // Contractors only: a null current employee flag means the person is not a current
        // employee. The placement must be the latest one started on or before now, and either not
        // terminated or terminated on or after _effectiveDate.
        getAccountQuery.append(" (actual_termination_date is null or actual_termination_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') )) ");

        return getAccountQuery.toString();
    }


    private String getSQLForAllFutureDatedEBSUsers(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP, EMAIL_ADDRESS,  FULL_NAME, ");
        // EMPLOYEE_NUMBER rule: the employee number if the person is not a current contractor,
        // else the NPW number if not a current employee. When both flags are set, no branch yields
        // a value and EMPLOYEE_NUMBER is null.
        getAccountQuery.append(" (case when EMPLOYEE_NUMBER is not null and CURRENT_NPW_FLAG is null ");
        getAccountQuery.append(" then EMPLOYEE_NUMBER when NPW_NUMBER is not null and CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when EMPLOYEE_NUMBER is not null and NPW_NUMBER is not null then ");
        getAccountQuery.append(" (case when CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when CURRENT_NPW_FLAG is null then EMPLOYEE_NUMBER end) ");
        getAccountQuery.append(" end) as EMPLOYEE_NUMBER from ");

        // Apply row rank on User
        getAccountQuery.append(" (select CASE WHEN person_id IS NOT NULL THEN ROW_NUMBER() OVER (PARTITION BY person_id order by effective_start_date asc) else 1 end as ROWNUMBER,");
        getAccountQuery.append(" fujoinppf.* ");
        getAccountQuery.append(" from ");

        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER, ppf.FULL_NAME, ppf.OBJECT_VERSION_NUMBER, ppf.PERSON_ID, ");
        getAccountQuery.append(" ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG, ppf.NPW_NUMBER, ppf.EFFECTIVE_START_DATE from ");
        getAccountQuery.append(" (select START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from ");
        // Keep only the most recently created user per employee
        getAccountQuery.append(" (select CASE WHEN employee_id IS NOT NULL ");
        getAccountQuery.append(" THEN ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) ELSE 1 END AS ROWNUMBER, ");
        getAccountQuery.append(" START_DATE, END_DATE," + csvList);
        getAccountQuery.append(" from FND_USER ");
        // Only accounts that start after now and are not ended before _effectiveDate.
        // _effectiveDate must be text in MM/DD/YYYY form or TO_DATE fails at run time.
        getAccountQuery.append(" where start_date > sysdate and (end_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') or end_date is null)) where rownumber=1) fu ");
        // Left outer join, so a future user with no matching future HR row still returns, with
        // null person columns.
        getAccountQuery.append(" left outer join PER_ALL_PEOPLE_F ppf on fu.employee_id=ppf.person_id ");
        getAccountQuery.append(" and ppf.effective_end_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') and ppf.effective_start_date > sysdate) ");
        getAccountQuery.append(" fujoinppf )");
        getAccountQuery.append(" where rownumber=1 ");

        return getAccountQuery.toString();
    }

    private String getSQLForFutureDatedEmployees(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, EMPLOYEE_NUMBER from ");

        getAccountQuery.append(" (select fujoinppf.* ");

        getAccountQuery.append(" from ");

        // Apply row rank on User
        getAccountQuery.append(" (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_start_date asc) as ROWNUMBER, fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(" ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG ");
        getAccountQuery.append(" from (select ");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null ");
        getAccountQuery.append(" and start_date > sysdate) fu ");
        getAccountQuery.append(" join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        // Future employees only: an employee number is present and the person is not a current
        // contractor.
        getAccountQuery.append(" ppf.employee_number is not null and ppf.current_npw_flag is null and ppf.effective_start_date > sysdate) fujoinppf ");
        getAccountQuery.append(" where fujoinppf.ROWNUMBER=1)");
        return getAccountQuery.toString();
    }

    private String getSQLForFutureDatedContractors(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, NPW_NUMBER AS EMPLOYEE_NUMBER from ");

        getAccountQuery.append(" (select fujoinppf.* ");

        getAccountQuery.append(" from ");

        // Apply row rank on User
        getAccountQuery.append(" (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_start_date asc) as ROWNUMBER, fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(" ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG ");
        getAccountQuery.append(" from (select ");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null ");
        getAccountQuery.append(" and start_date > sysdate) fu ");
        getAccountQuery.append(" join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        // Mirror of the employee query: an NPW number is present and the person is not a current
        // employee.
        getAccountQuery.append(" ppf.npw_number is not null and ppf.current_employee_flag is null and ppf.effective_start_date > sysdate) fujoinppf ");
        getAccountQuery.append(" where fujoinppf.ROWNUMBER=1)");

        return getAccountQuery.toString();
    }

    private String getSQLForFutureDatedEmpAndContractors(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, ");
        getAccountQuery.append(" (case when EMPLOYEE_NUMBER is not null and CURRENT_NPW_FLAG is null ");
        getAccountQuery.append(" then EMPLOYEE_NUMBER when NPW_NUMBER is not null and CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when EMPLOYEE_NUMBER is not null and NPW_NUMBER is not null then ");
        getAccountQuery.append(" (case when CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when CURRENT_NPW_FLAG is null then EMPLOYEE_NUMBER end) ");
        getAccountQuery.append(" end) as EMPLOYEE_NUMBER from ");

        getAccountQuery.append(" (select fujoinppf.* ");

        getAccountQuery.append(" from ");

        // Apply row rank on User
        getAccountQuery.append(" (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_start_date asc) as ROWNUMBER, fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(" ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG ");
        getAccountQuery.append(" from (select ");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null ");
        getAccountQuery.append(" and start_date > sysdate) fu ");
        getAccountQuery.append(" join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        // Either number qualifies. The EMPLOYEE_NUMBER case above then decides which one is
        // reported.
        getAccountQuery.append(" (ppf.employee_number is not null or ppf.npw_number is not null) and ppf.effective_start_date > sysdate) fujoinppf ");

        getAccountQuery.append(" where fujoinppf.ROWNUMBER=1)");

        return getAccountQuery.toString();
    }

    private String getObjectSQL(Schema schema, Map<String, Object> ops, boolean isSingle) throws ConnectorException {
        StringBuilder getObjectSQL = new StringBuilder();
        // If buildColumnNames returns null, an empty string is returned instead of SQL.
        String csvList = buildColumnNames(schema, ops, isSingle);

        if (null != csvList) {
            getObjectSQL.append("select ");
            getObjectSQL.append(csvList);
            getObjectSQL.append(",to_char(FND_USER.START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(FND_USER.END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(FND_USER.START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(FND_USER.END_DATE, 'YYYYMMDD') as END_DATE_TEMP, PASSWORD_LIFESPAN_ACCESSES, PASSWORD_LIFESPAN_DAYS, FND_USER.EMAIL_ADDRESS,  PER_ALL_PEOPLE_F.FULL_NAME, ");
            getObjectSQL.append(" (case when PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER is not null and PER_ALL_PEOPLE_F.CURRENT_NPW_FLAG is null ");
            getObjectSQL.append(" then PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER when PER_ALL_PEOPLE_F.NPW_NUMBER is not null and PER_ALL_PEOPLE_F.CURRENT_EMPLOYEE_FLAG is null then PER_ALL_PEOPLE_F.NPW_NUMBER ");
            getObjectSQL.append(" when PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER is not null and PER_ALL_PEOPLE_F.NPW_NUMBER is not null then ");
            getObjectSQL.append(" (case when PER_ALL_PEOPLE_F.CURRENT_EMPLOYEE_FLAG is null then PER_ALL_PEOPLE_F.NPW_NUMBER ");
            getObjectSQL.append(" when PER_ALL_PEOPLE_F.CURRENT_NPW_FLAG is null then PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER end) ");
            getObjectSQL.append(" end) as EMPLOYEE_NUMBER from ");
            getObjectSQL.append(" FND_USER left outer join PER_ALL_PEOPLE_F ");
            // The HR row must be effective today. trunc compares whole days, so a row ending today
            // still matches at any time of day.
            getObjectSQL.append(" on (FND_USER.employee_id=PER_ALL_PEOPLE_F.person_id) and (trunc(sysdate) between ");
            getObjectSQL.append(" trunc(PER_ALL_PEOPLE_F.effective_start_date) and trunc(PER_ALL_PEOPLE_F.effective_end_date)) ");

            // Current accounts only. Accounts starting after now are read by
            // getObjectSQLForFutureHires. The single placeholder takes USER_NAME.
            getObjectSQL.append(" where FND_USER.start_date <= sysdate and FND_USER.USER_NAME = ? ");
        }
        return getObjectSQL.toString();
    }

    private String getObjectSQLForFutureHires(Schema schema, Map<String, Object> ops) throws ConnectorException {
        StringBuilder getObjectSQL = new StringBuilder();
        String csvList = buildColumnNames(schema, ops, true);
        if (csvList != null) {
            getObjectSQL.append("select ");
            getObjectSQL.append(csvList);
            getObjectSQL.append(",to_char(FND_USER.START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(FND_USER.END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(FND_USER.START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(FND_USER.END_DATE, 'YYYYMMDD') as END_DATE_TEMP, PASSWORD_LIFESPAN_ACCESSES, PASSWORD_LIFESPAN_DAYS, FND_USER.EMAIL_ADDRESS,  PER_ALL_PEOPLE_F.FULL_NAME, ");
            getObjectSQL.append(" (case when PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER is not null and PER_ALL_PEOPLE_F.CURRENT_NPW_FLAG is null ");
            getObjectSQL.append(" then PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER when PER_ALL_PEOPLE_F.NPW_NUMBER is not null and PER_ALL_PEOPLE_F.CURRENT_EMPLOYEE_FLAG is null then PER_ALL_PEOPLE_F.NPW_NUMBER ");
            getObjectSQL.append(" when PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER is not null and PER_ALL_PEOPLE_F.NPW_NUMBER is not null then ");
            getObjectSQL.append(" (case when PER_ALL_PEOPLE_F.CURRENT_EMPLOYEE_FLAG is null then PER_ALL_PEOPLE_F.NPW_NUMBER ");
            getObjectSQL.append(" when PER_ALL_PEOPLE_F.CURRENT_NPW_FLAG is null then PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER end) ");
            getObjectSQL.append(" end) as EMPLOYEE_NUMBER from ");
            getObjectSQL.append(" FND_USER left outer join PER_ALL_PEOPLE_F ");
            //Need to fetch future dated employees using sysdate
            getObjectSQL.append(" on (FND_USER.employee_id=PER_ALL_PEOPLE_F.person_id) and ");
            // Only future HR rows join here. An account without one still returns through the
            // outer join.
            getObjectSQL.append(" PER_ALL_PEOPLE_F.effective_start_date > sysdate ");

            // Ascending order puts the earliest future HR row first. Rows with no HR match sort
            // last, since Oracle places nulls last by default.
            getObjectSQL.append(" where FND_USER.start_date > sysdate and FND_USER.USER_NAME = ? order by PER_ALL_PEOPLE_F.effective_start_date asc ");
        }
        return getObjectSQL.toString();
    }

    private String getResponsibilitySQL(Schema schema, Map<String, Object> ops, boolean isSingle, String nativeIdentity) throws ConnectorException {
        StringBuilder sql = new StringBuilder();
        sql.append("select r.responsibility_name, a.application_name as APPLICATION_NAME,"
                + "r.responsibility_id, r.APPLICATION_ID as APPLICATION_ID,"
                + "r.responsibility_key,");
        sql.append("" +
                " to_char(r.start_date, 'YYYY/MM/DD') as START_DATE " +
                ",to_char(r.end_date, 'YYYY/MM/DD') as END_DATE " +
                ",to_char(r.start_date, 'YYYYMMDD') as START_DATE_TEMP " +
                ",to_char(r.end_date, 'YYYYMMDD') as END_DATE_TEMP," +
                "");
        sql.append(" r.version, r.web_host_name,r.web_agent_name, r.description,d.data_group_name , da.application_name as DATA_GROUP_APPL_NAME, ");
        sql.append(" m.menu_name,re.request_group_name,ra.application_name as REQUEST_GROUP_APPL_NAME from ");
        sql.append("fnd_responsibility_vl r,fnd_application_vl a,fnd_application_vl da,fnd_data_groups d,fnd_menus m,fnd_request_groups re, fnd_application_vl ra ");
        sql.append("where a.application_id = r.application_id  and da.application_id = r.data_group_application_id ");
        // (+) is Oracle outer join syntax. Menu, request group and its application are optional;
        // application, data group application and data group are required.
        sql.append(" and d.data_group_id = r.data_group_id and m.menu_id(+) = r. MENU_ID and r.request_group_id = re.request_group_id(+)");
        sql.append(" and ra.application_id(+) = r.group_application_id and r.version IN ('4','W','M') and a.application_id is not null ");

        if (_aggregateActiveGroups) {
            // Active only: the end date is null or after today's midnight, and the start date is
            // on or before it.
            sql.append(" AND (r.end_date IS NULL OR r.end_date > TRUNC(SYSDATE)) ");
            sql.append(" AND (r.start_date <= TRUNC(SYSDATE)) ");
        }

        if (isSingle) {
            // Binds: responsibility_id first, then application_id only when
            // _useResponsibilityWithApplication is set. The caller must bind the same count.
            sql.append(" and r.responsibility_id = ?");
            if (_useResponsibilityWithApplication) {
                sql.append(" and r.application_id = ?");
            }
        } else {
            //return ALL responsibilities UNLESS filterCondition is specified
            //If filter is specified, it has first priority - we want to use it
            if (_filterCondition !=null) {
                // The filter text is appended as-is after "and", so it must be a complete
                // predicate over these aliases. This branch adds no placeholder and no ordering.
                sql.append(" and ").append(_filterCondition);
            } else {
                // Exclusive lower bound, ordered by id. The last id read can serve as the next
                // bound, so each row appears once across successive calls.
                sql.append(" and r.responsibility_id > ? ");
                sql.append(" order by r.responsibility_id");
            }
        }

        return sql.toString();
    }
}
