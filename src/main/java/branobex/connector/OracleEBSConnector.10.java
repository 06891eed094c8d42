package branobex.connector;
import java.util.Map;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class OracleEBSConnector extends JDBCConnector {

    public static String USER_EMP_TABLE= "PER_PEOPLE_F";
    public static String USER_CUST_TABLE = "RA_CUSTOMERS";

    public static String ROLE_APP_TABLE = "FND_APPLICATION_VL";
    public static String ROLE_DGRP_TABLE = "FND_DATA_GROUPS";
    public static String ROLE_MENU_TABLE = "FND_MENUS";
    public static String ROLE_RGRP_TABLE = "FND_REQUEST_GROUPS";

    public static String OBJECT_ROLE_TABLE = "FND_USER_RESP_GROUPS_ALL";

    private UserTypes _userType = null;
    private String    _effectiveDate = null;
    private String    _filterCondition = null;

    enum ObjectType {
        UNKNOWN,
        ACCOUNT,
        RESPONSIBILITY,
        ROLE
    }

    /**
     * Chooses which query iterateObjectsSQL builds; the default UNKNOWN yields the responsibility
     * query.
     */
    private ObjectType _currObjType = ObjectType.UNKNOWN;

    private boolean _disableIndirectConnection = false;
    /**
     * Both default to true, so by default the roles query joins WF_ROLES and excludes assignments
     * that have not started yet.
     */
    private boolean _aggregateActiveGroups = true;
    private boolean _skipFutureAssignedGroups = true;

    /**
     * Builds a lookup of one attribute from its table by matching that table's id column against
     * the id stored on the named user or responsibility.
     */
    private String attrsSQL( ResourceObject object, String attrName )
    {
        String objectType = object.getObjectType();
        StringBuffer sql = new StringBuffer();

        sql.append( "select " );
        sql.append( attrName );

        // EMPLOYEE_NUMBER is the only attribute that also returns FULL_NAME.
        if ( attrName.compareTo( "EMPLOYEE_NUMBER" ) == 0 )
        {
            sql.append( ", " );
            sql.append( "FULL_NAME" );
        }

        sql.append( " from " );
        String table = null;
        String column = null;

        if ( attrName.compareTo( "EMPLOYEE_NUMBER" ) == 0 ) {
            table = USER_EMP_TABLE;
            column = "PERSON_ID";
        }
        else if ( attrName.compareTo( "CUSTOMER_NAME" ) == 0 ) {
            table = USER_CUST_TABLE;
            column = "CUSTOMER_ID";
        }
        else if ( attrName.compareTo( "APPLICATION_NAME" ) == 0 ) {
            table = ROLE_APP_TABLE;
            column = "APPLICATION_ID";
        }
        else if ( attrName.compareTo( "DATA_GROUP_NAME" ) == 0 ) {
            table = ROLE_DGRP_TABLE;
            column = "DATA_GROUP_ID";
        }
        else if ( attrName.compareTo( "MENU_NAME" ) == 0 ) {
            table = ROLE_MENU_TABLE;
            column = "MENU_ID";
        }
        else if ( attrName.compareTo( "REQUEST_GROUP_NAME" ) == 0 ) {
            table = ROLE_RGRP_TABLE;
            column = "REQUEST_GROUP_ID";
        }

        sql.append( table );
        sql.append( " where " );
        sql.append( column );
        sql.append( " = (select ");
        // The outer column has already been appended, so switching it here changes only the
        // subquery, matching PER_PEOPLE_F.PERSON_ID against FND_USER.EMPLOYEE_ID. This
        // reassignment must stay after the append above.
        if ( attrName.compareTo( "EMPLOYEE_NUMBER" ) == 0 )
            column = "EMPLOYEE_ID";

        sql.append( column );
        sql.append( " from " );

        String tab = null;
        String col = null;

        // account resolves the name through FND_USER.USER_NAME; group resolves it through
        // FND_RESPONSIBILITY_VL.RESPONSIBILITY_NAME.
        if ( objectType.compareTo( "account" ) == 0 ) {
            tab = "FND_USER";
            col = "USER_NAME";
        }
        else if ( objectType.compareTo( "group" ) == 0 ) {
            tab = "FND_RESPONSIBILITY_VL";
            col = "RESPONSIBILITY_NAME";
        }

        sql.append( tab );
        sql.append( " where " );
        sql.append( col );
        sql.append( " = '" );
        // single quotes in the name are doubled so the literal stays intact
        sql.append( String.valueOf( getObjectName( object ) ).replace( "'", "''" ) );
        sql.append( "')" );
        if ( attrName.compareTo( "EMPLOYEE_NUMBER" ) == 0 ) {
            // Restricts the date-tracked person table to today's row, so the scalar subquery
            // comparison meets at most the one current record.
            sql.append( " and trunc(sysdate) between EFFECTIVE_START_DATE and EFFECTIVE_END_DATE" );
        } else if ( attrName.compareTo( "APPLICATION_NAME" ) == 0 ) {
            // Adds two more equality conditions on APPLICATION_ID, each looked up from the same
            // responsibility row by name.
            sql.append( " and " );
            sql.append( column );
            sql.append( " = (select " );
            sql.append( "DATA_GROUP_APPLICATION_ID" );
            sql.append( " from " );
            sql.append( tab );
            sql.append( " where " );
            sql.append( col );
            sql.append( " = '" );
            sql.append( String.valueOf( getObjectName( object ) ).replace( "'", "''" ) );
            sql.append( "')" );
            sql.append( " and " );
            sql.append( column );
            sql.append( " = (select " );
            sql.append( "GROUP_APPLICATION_ID" );
            sql.append( " from " );
            sql.append( tab );
            sql.append( " where " );
            sql.append( col );
            sql.append( " = '" );
            sql.append( String.valueOf( getObjectName( object ) ).replace( "'", "''" ) );
            sql.append( "')" );
        }
        return sql.toString();
    }

    private String rolesSQL( ResourceObject object, String loginName )
    {
        StringBuffer sql = new StringBuffer();
        // UNIQUE collapses repeated responsibility names produced by the three-way join.
        sql.append( "select UNIQUE " );
        sql.append( "RESPONSIBILITY_NAME" );
        sql.append( " from " );
        sql.append( "FND_RESPONSIBILITY_VL" );
        sql.append( ", " );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( ", " );
        sql.append( "FND_USER" );
        sql.append( " where " );
        sql.append( "FND_RESPONSIBILITY_VL" );
        sql.append( "." );
        sql.append( "RESPONSIBILITY_ID" );
        sql.append( " = " );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( "." );
        sql.append( "RESPONSIBILITY_ID" );
        sql.append( " and " );
        sql.append( "FND_USER" );
        sql.append( "." );
        sql.append( "USER_ID" );
        sql.append( " = " );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( "." );
        sql.append( "USER_ID" );
        sql.append( " and " );
        sql.append( "FND_USER" );
        sql.append( "." );
        sql.append( "USER_NAME" );
        // The user name is bound as parameter 1; only assignments with no end date or a future end
        // date are returned.
        sql.append( "=?" );
        sql.append( " and (" );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( "." );
        sql.append( "END_DATE" );
        sql.append( " IS NULL or " );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( "." );
        sql.append( "END_DATE" );
        sql.append( " > sysdate)" );
        return sql.toString();
    }
    private String getRolesSQLQuery(){
        StringBuffer roleQuery = new StringBuffer();
        roleQuery.append("select UNIQUE WF_LOCAL_USER_ROLES.ROLE_NAME from WF_LOCAL_USER_ROLES, FND_USER, WF_LOCAL_ROLES ");
        // The WF_ROLES table and its join condition below are added under the same flag and must
        // stay paired, or the query gets a cross join or an unknown table.
        if ( _aggregateActiveGroups )
            roleQuery.append(" ,WF_ROLES ");
        roleQuery.append(" where ");
        // The login name is bound to the single placeholder, so callers set parameter 1.
        roleQuery.append(" FND_USER.USER_NAME = WF_LOCAL_USER_ROLES.USER_NAME and FND_USER.USER_NAME =? ");
        if ( _aggregateActiveGroups )
            roleQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_NAME = WF_ROLES.NAME ");
        roleQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_ORIG_SYSTEM='UMX' ");
        roleQuery.append(" and (WF_LOCAL_USER_ROLES.ROLE_NAME = WF_LOCAL_ROLES.NAME and WF_LOCAL_ROLES.ORIG_SYSTEM_ID=0) ");
        // The assignment-type restriction applies only when the flag is set; otherwise every
        // assignment type is returned.
        if ( _disableIndirectConnection )
            roleQuery.append("and (WF_LOCAL_USER_ROLES.ASSIGNMENT_TYPE IN ('D','B'))");
        roleQuery.append(" and (WF_LOCAL_USER_ROLES.EXPIRATION_DATE IS NULL or WF_LOCAL_USER_ROLES.EXPIRATION_DATE > sysdate) ");
        // Strict comparison: assignments whose start date is still ahead are excluded, and so are
        // those starting exactly at sysdate.
        if ( _skipFutureAssignedGroups )
            roleQuery.append(" and  WF_LOCAL_USER_ROLES.START_DATE < sysdate ");

        return roleQuery.toString();
    }

    private String iterateObjectsSQL(Schema schema, Map<String, Object> ops)
      throws ConnectorException
    {
        String sql = null;

        // UNKNOWN and RESPONSIBILITY both fall through to the responsibility query.
        if ( _currObjType == ObjectType.ACCOUNT )
          sql = getAccountSQL( schema, ops, false );
        else if ( _currObjType.equals( ObjectType.ROLE ) )
          sql = getRoleSQL( schema, ops, false, null);
        else
          sql = getResponsibilitySQL( schema, ops, false, null );

        return sql;
    }

    private String getAccountSQL(Schema schema, Map<String, Object> ops, boolean isSingle)
    throws ConnectorException
    {
        String getAccountQuery = null;
        String csvList = buildColumnNames(schema, ops, isSingle);

        // A null column list means the schema has no attributes, and that is reported as an error
        // rather than producing a query.
        if (null != csvList) {
            // Must run before the builders, because they concatenate _effectiveDate into
            // TO_DATE(..., 'MM/DD/YYYY') and it must be in month/day/four-digit-year form.
            checkForEffectiveDate();

            if (_userType.equals(UserTypes.ALL_EBS_USERS)) {
                getAccountQuery = getSQLForAllEBSUsers(csvList);
            } else if (_userType.equals(UserTypes.EMPLOYEE)) {
                getAccountQuery = getSQLForEmployee(csvList);
            } else if (_userType.equals(UserTypes.CONTRACTOR)) {
                getAccountQuery = getSQLForContractor(csvList);
            } else {
                getAccountQuery = getSQLForEmpAndContractor(csvList);
            }
            // Every builder selected above ends inside a WHERE clause, so the filter is joined
            // with " and ".
            if (_filterCondition != null) {
                // Filter condition needs to be combined with WHERE clauses in the query formed.
                getAccountQuery = getAccountQuery + " and " + _filterCondition;
            }
            return getAccountQuery;
        } else
            throw new ConnectorException("The account schema does not have any attributes. Please add some attributes in the account schema before performing aggregation.");
    }


    /**
     * getAccountSQLForFutureData - creates the SQL query for retrieving future
     *    dated accounts.
     */
    private String getAccountSQLForFutureData(Schema schema, Map<String, Object> ops, boolean isSingle)
    throws ConnectorException
    {
        String getAccountQuery = null;
        String csvList = buildColumnNames(schema, ops, isSingle);
        if (null != csvList) {
            checkForEffectiveDate();
            if (_userType.equals(UserTypes.ALL_EBS_USERS)) {
                getAccountQuery = getSQLForAllFutureDatedEBSUsers(csvList);
                if (_filterCondition != null) {
                    getAccountQuery = getAccountQuery + " and " + _filterCondition;
                }
            } else if (_userType.equals(UserTypes.EMPLOYEE)) {
                getAccountQuery = getSQLForFutureDatedEmployees(csvList);
            } else if (_userType.equals(UserTypes.CONTRACTOR)) {
                getAccountQuery = getSQLForFutureDatedContractors(csvList);
            } else {
                getAccountQuery = getSQLForFutureDatedEmpAndContractors(csvList);
            }
            // ALL_EBS_USERS already joined the filter with " and " above; the other future-dated
            // builders take " where ". Each connector word must match whether that builder's query
            // already ends in a WHERE clause.
            if ( _filterCondition != null && !_userType.equals(UserTypes.ALL_EBS_USERS))
            {
                // Filter condition needs to be combined with WHERE clauses in the query formed.
                getAccountQuery = getAccountQuery + " where " + _filterCondition;
            }
            return getAccountQuery;
        } else
            throw new ConnectorException("The account schema does not have any attributes. Please add some attributes in the account schema before performing aggregation.");
    }

    private String getSQLForAllEBSUsers(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        // Each date is returned twice, once in YYYY/MM/DD form and once as a YYYYMMDD _TEMP
        // column.
        getAccountQuery.append(
                ",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP, EMAIL_ADDRESS,  FULL_NAME, ");
        // EMPLOYEE_NUMBER resolves to one identifier. With EMPLOYEE_NUMBER 'E1', NPW_NUMBER 'N1',
        // CURRENT_EMPLOYEE_FLAG null and CURRENT_NPW_FLAG 'Y', the first branch fails and
        // NPW_NUMBER 'N1' is returned; with neither number set the result is null.
        getAccountQuery.append(" (case when EMPLOYEE_NUMBER is not null and CURRENT_NPW_FLAG is null ");
        getAccountQuery.append(
                " then EMPLOYEE_NUMBER when NPW_NUMBER is not null and CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when EMPLOYEE_NUMBER is not null and NPW_NUMBER is not null then ");
        getAccountQuery.append(" (case when CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when CURRENT_NPW_FLAG is null then EMPLOYEE_NUMBER end) ");
        getAccountQuery.append(" end) as EMPLOYEE_NUMBER from ");
        // After the left outer join, person_id ranks each person's PER_ALL_PEOPLE_F rows by
        // object_version_number, highest first, and keeps one; users with no person row get 1, so
        // unlinked users are still returned.
        getAccountQuery.append(
                " (select CASE WHEN person_id IS NOT NULL THEN ROW_NUMBER() OVER (PARTITION BY person_id order by object_version_number desc) else 1 end as ROWNUMBER,");
        getAccountQuery.append(" fujoinppf.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(
                " ppf.EMPLOYEE_NUMBER, ppf.FULL_NAME, ppf.OBJECT_VERSION_NUMBER, ppf.PERSON_ID, ");
        getAccountQuery.append(
                " ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG, ppf.NPW_NUMBER from ");
        // csvList is selected straight from FND_USER and then passed up through fu.*, so every
        // column in it must be an FND_USER column, and it must include EMPLOYEE_ID and
        // EMAIL_ADDRESS for the join and the outer select to resolve.
        getAccountQuery.append(" (select START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from ");
        getAccountQuery.append(
                " (select CASE WHEN employee_id IS NOT NULL ");
        getAccountQuery.append(
                " THEN ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) ELSE 1 END AS ROWNUMBER, ");
        getAccountQuery.append(" START_DATE, END_DATE," + csvList);
        getAccountQuery.append(" from FND_USER ");
        // FND_USER rows with a non-null employee_id are ranked newest creation_date first per
        // employee and only rank 1 is kept, so a person linked to several users yields one
        // account; users with no employee_id all rank 1 and all survive.
        getAccountQuery.append(" where start_date <= sysdate and (end_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') or end_date is null)) where rownumber=1) fu ");
        // Person rows count only if they began by now and end on or after the effective date.
        getAccountQuery.append(" left outer join PER_ALL_PEOPLE_F ppf on fu.employee_id=ppf.person_id ");
        getAccountQuery.append(
                " and ppf.effective_end_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') and ppf.effective_start_date <= sysdate)  fujoinppf )");
        getAccountQuery.append(" where rownumber=1 ");
        return getAccountQuery.toString();
    }

    private String getSQLForEmpAndContractor(String csvList) {

        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(
                ",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP, EMAIL_ADDRESS,  FULL_NAME, ");
        getAccountQuery.append(" (case when EMPLOYEE_NUMBER is not null and CURRENT_NPW_FLAG is null ");
        getAccountQuery.append(
                " then EMPLOYEE_NUMBER when NPW_NUMBER is not null and CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when EMPLOYEE_NUMBER is not null and NPW_NUMBER is not null then ");
        getAccountQuery.append(" (case when CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when CURRENT_NPW_FLAG is null then EMPLOYEE_NUMBER end) ");
        getAccountQuery.append(" end) as EMPLOYEE_NUMBER from ");
        getAccountQuery.append(" (select ROWNUMBERED_VIEW.* ");
        getAccountQuery.append(" from ");
        // Inner join: only users linked to a person row with an employee or contractor number are
        // kept, then one row per person with the latest effective_end_date.
        getAccountQuery.append(
                " (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_end_date desc) as ROWNUMBER_PERSON_ID, fujoinppf.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(
                " ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(
                " ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG from ");
        getAccountQuery.append(" (select * ");
        getAccountQuery.append(
                " from (select ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) AS ROWNUMBER,");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null) ");
        getAccountQuery.append(" where rownumber=1) fu join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        getAccountQuery.append(" (ppf.npw_number is not null or ppf.employee_number is not null) and  ");
        // A person qualifies through the latest period of service or the latest placement that has
        // started by now, provided it is unterminated or ends on or after the effective date.
        getAccountQuery.append("  ppf.effective_start_date <= sysdate) fujoinppf ) ROWNUMBERED_VIEW where ROWNUMBERED_VIEW.ROWNUMBER_PERSON_ID=1) papf where ( exists ");
        getAccountQuery.append(
                " ((select 'EMP_REC' from per_periods_of_service where date_start = ");
        getAccountQuery.append(
                " (select max(date_start) from per_periods_of_service where person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id");
        getAccountQuery.append(
                " and date_start <= sysdate) and person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id and (actual_termination_date is null");
        getAccountQuery.append(
                " or actual_termination_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY'))))  ");
        getAccountQuery.append(" or exists");
        getAccountQuery.append(
                " ((select 'CONT_REC' from Per_Periods_Of_Placement where date_start = ");
        getAccountQuery.append(
                " (select max(date_start) from Per_Periods_Of_Placement where person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id");
        getAccountQuery.append(
                " and date_start <= sysdate) and person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id");
        getAccountQuery.append(
                " and (actual_termination_date is null or actual_termination_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY')))) ) ");
        return getAccountQuery.toString();
    }

    private String getSQLForEmployee(String csvList) {

        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        // This shape selects no EMAIL_ADDRESS and returns EMPLOYEE_NUMBER unresolved.
        getAccountQuery.append(
                " ,to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, EMPLOYEE_NUMBER from ");
        getAccountQuery.append(" (select ROWNUMBERED_VIEW.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(
                " (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_end_date desc) as ROWNUMBER_PERSON_ID, fujoinppf.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(
                " ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(
                " ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG from ");
        getAccountQuery.append(" (select * ");
        getAccountQuery.append(
                " from (select ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) AS ROWNUMBER,");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null) ");
        getAccountQuery.append(" where rownumber=1) fu join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        // Only person rows carrying an employee number are joined, and the outer filter drops
        // people currently flagged as contractors.
        getAccountQuery.append(" (ppf.employee_number is not null) and  ");
        getAccountQuery.append(" ppf.effective_start_date <= sysdate) fujoinppf ) ROWNUMBERED_VIEW  where ROWNUMBERED_VIEW.ROWNUMBER_PERSON_ID=1) papf");
        getAccountQuery.append(" where papf.current_npw_flag is null ");
        getAccountQuery.append(" and exists");
        getAccountQuery.append(
                " (select 'EMP_REC' from per_periods_of_service where date_start =");
        getAccountQuery.append(
                " (select max(date_start) from per_periods_of_service where person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id");
        getAccountQuery.append(
                " and date_start <= sysdate) and person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id and (actual_termination_date is null");
        // Only the service period is checked, so people who exist only as contractor placements
        // never match.
        getAccountQuery.append(
                " or actual_termination_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY')))  ");

        return getAccountQuery.toString();
    }
}
