package branobex.connector.mssql;

/**
 * The MSSQLConstants class holds various constants used in the Mssql connector including
 * various field names and queries
 *
 */
public final class MSSQLConstants {

    /**
     * Application attribute selecting the enhanced connector implementation
     */
    public static final String CONNECTOR_VERSION = "useEnhancedConnector";

    /**
     * Used to identify the connector type
     */
    public static final String CONNECTOR_TYPE = "Microsoft SQL Server";

    /**
     * Used to separate strings for permission target
     */
    public static final String PERMISSION_DELIMITER = ":";

    /**
     * Used to identify the account attribute
     */
    public static final String NATIVE_IDENTITY = "native_identity";

    /**
     * Used to identify the account attribute
     */
    public static final String PREFIX = "user_name";

    /**
     * Used to identify the account attribute
     */
    public static final String SUFFIX = "server_name";

    /**
     * Used to identify the account attribute
     */
    public static final String DATABASE_NAME = "database_name";

    /**
     * Used to identify the account attribute
     */
    public static final String DATABASE_ID = "database_id";

    /**
     * Used to identify the server user attribute
     */
    public static final String SERVER_LOGIN = "server_login";

    /**
     * Used to identify the attribute
     */
    public static final String NAME = "name";

    /**
     * Used to identify the unique attribute
     */
    public static final String USER_NAME = "UserName";

    /**
     * Used to identify the unique attribute
     */
    public static final String DB_NAME = "DBName";

    /**
     * Used to identify the attribute
     */
    public static final String PRINICPAL_ID = "principal_id";

    /**
     * Used to identify the attribute
     */
    public static final String TYPE_FIELD = "type";

    /**
     * Used to identify the attribute
     */
    public static final String TYPE_DESC = "type_desc";

    /**
     * Used to identify attribute 'default_schema_name' in Sql Server
     */
    public static final String DEFAULT_SCHEMA_NAME = "default_schema_name";

    /**
     * Used to identify attribute 'create_date' in Sql Server
     */
    public static final String CREATE_DATE = "create_date";

    /**
     * Used to identify attribute 'modify_date' in Sql Server
     */
    public static final String MODIFY_DATE = "modify_date";

    /**
     * Used to identify attribute 'owning_principal_id' in Sql Server
     */
    public static final String OWNING_PRINCIPAL_ID = "owning_principal_id";

    /**
     * Used to identify attribute 'sid' in Sql Server
     */
    public static final String SID = "sid";

    /**
     * Used to identify attribute 'is_fixed_role'in Sql Server
     */
    public static final String IS_FIXED_ROLE = "is_fixed_role";


    /**
     * Used to identify attribute 'server_name' in Sql Server
     */
    public static final String SERVER_NAME = "server_name";

    /**
     * Marker compared as a literal string, so its exact spelling and case must stay the same
     * wherever it is checked.
     */
    public static final String IS_SERVER = "IS_SERVER";

    public static final String IS_DATABASE = "IS_DATABASE";

    public static final String UNKNOWN_USER = "UNKNOWN_USER";


    /**
     * Chunk size query expression
     */
     public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

    /**
     * Used to identify the permission database user.
     */
    public static final String DB_USER_NAME = "DBUser";

    /**
     * Used to get the server roles
     */
    public static final String GROUP_LOGIN_QUERY = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, "
            + "null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, "
            + "dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, "
            + "null AS is_fixed_role "
            + "FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE' and dp.name !='public' order by name";

    /**
     * Used to get the server roles of a principal
     */
    public static final String SERVER_ROLE_QUERY = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp1Roles.type_desc, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles "
            + "LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id "
            + " WHERE member_principal_id = ? ORDER BY role_name ";

    /**
     * Used to get the server logins
     */
    public static final String ACCOUNT_LOGIN_QUERY = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name"
            + ",sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name"
            + ",default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login "
            + ",is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' order by name";


    /**
     * sp_srvrolepermission takes one argument, the name of a fixed server role, bound to the
     * single placeholder.
     */
    public static final String FIXED_SERVERROLE_PERMISSION_QUERY = "exec sp_srvrolepermission ?";

    /**
     * Takes no parameters and lists the fixed server roles, so it runs as is without binding
     * anything.
     */
    public static final String FIXED_SERVERROLE_QUERY = "exec sp_helpsrvrole";

    /**
     * sp_dbfixedrolepermission takes one argument, the name of a fixed database role. It reports
     * on the database the connection currently uses.
     */
    public static final String FIXED_DBROLE_PERMISSION_QUERY = "exec sp_dbfixedrolepermission ?";

    /**
     * UNION without ALL drops duplicates. A permission name granted at both database and server
     * level comes back once.
     */
    public static final String RIGHTS_QUERY = "select distinct(permission_name) from sys.database_permissions union "
            + "select  distinct(permission_name) from sys.server_permissions";

    /**
     * Lists the fixed roles of the database the connection currently uses, so the connection's
     * database context decides the result.
     */
    public static final String FIXED_DBROLE_QUERY = "exec sp_helpdbfixedrole";

    /**
     * The first placeholder is the principal name and the second is the permission name. The
     * computed columns are aliased obj_schema_name and schema_name, matching OBJECT_SCHEMA_NAME
     * and SCHEMA_NAME below. Both are computed for every row, so either may be null when major_id
     * is not that kind of entity.
     */
    public static final String PERMISSION_QUERY = "select *, OBJECT_SCHEMA_NAME(major_id) as obj_schema_name,SCHEMA_NAME(major_id) as schema_name from sys.database_permissions pe join sys.database_principals pr on pe.grantee_principal_id = pr.principal_id where pr.name = ? and pe.permission_name = ?";

    /**
     * The single placeholder is the grantee principal_id. object_name is resolved per class_desc,
     * and '?' marks a class not listed. DB_NAME(), SCHEMA_NAME() and the catalog subqueries are
     * resolved in the connection's current database. Rows come back sorted by object_name.
     */
    public static final String SERVER_PERMISSION_QUERY= " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, "
            + "(select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , "
            + "'object_name' = CASE class_desc     WHEN  'DATABASE' THEN DB_NAME() "
            + "WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) "
            + "WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name"
            + " FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id)     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name"
            + " FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types"
            + " WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)     "
            + "WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings "
            + "WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id)"
            + " WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) "
            + "WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) "
            + "WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) "
            + "WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id)"
            + " ELSE '?' END,"
            + " p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid"
            + " FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id "
            + "LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? ORDER BY object_name  ";

    /**
     * sys.databases covers every database on the instance, not only the one the connection uses.
     */
    public static final String GET_ALL_DB_QUERY = "select name, database_id, owner_sid from sys.databases";

    /**
     * A fragment of the SQL Server error text raised when a user being created already exists. It
     * is text, not an error number, so it only matches messages worded this way.
     */
    public static final String EXCEPTION_MESSAGE_CREATE_USER = "already exists in the current database";

    /**
     * Differs from PERMISSION_DELIMITER ":" and SCHEMA_DELIMITER ".". A name that itself contains
     * "@" is ambiguous when the value is split on it.
     */
    public static final String DELIMITER = "@";

    /**
     * Used to identify the roles attribute
     */
    public static final String ATTR_ROLES = "roles";

    /**
     * Used to identify the direct permissions attribute
     */
    public static final String ATTR_DIRECT_PERMISSIONS = "directPermissions";

    /**
     * Value of 'is_disabled' for a disabled server login.
     */
    public static final String SERVER_LOGIN_IS_DISABLED = "1";

    /**
     * Name of the 'public' role
     */
    public static final String PUBLIC_ROLE = "public";

    /**
     * This is the attribute key, not the flag's value. The mixed case must match the key exactly.
     */
    public static final String DELETE_LOGIN_USER = "DeleteLoginBYdefault";

    /**
     * password
     */
    public static final String PASSWORD = "password";

    /**
     * Used for login type
     */
    public static final String WINDOWS_LOGIN = "WINDOWS_LOGIN";

    /**
     * Used for login type
     */
    public static final String SQL_LOGIN = "SQL_LOGIN";

    /**
     * Used recognize the attribute @ roles in Mssql
     */
    public static final String ATTR_SERVER_ROLES = "server_roles";

    /**
     * Used recognize the attribute @ roles in Mssql
     */
    public static final String SERVER_ROLE = "server_role";

    /**
     * Used recognize the attribute @ roles in Mssql
     */
    public static final String ATTR_DATABASE_ROLES = "database_roles";

    /**
     * add roles to user
     */
    public static final String ROLE_ADD_LIST = "roleAddList";

    /**
     * remove roles to user
     */
    public static final String ROLE_REMOVE_LIST = "roleRemoveList";

    /**
     * Default page size
     */
    public static final String DEFAULT_PAGE_SIZE = "1000";

    /**
     * Matches the type_desc value SQL Server reports for database roles, in upper case as
     * returned.
     */
    public static final String DATABASE_ROLE = "DATABASE_ROLE";

    /**
     * Used to identify the 'master' database
     */
    public static final String MASTER_DATABASE = "master";

    /**
     * Holds a single space character.
     */
    public static final String SINGLE_BACKSPACE = " ";

    /**
     * A single opening parenthesis.
     */
    public static final String ENDING_DELIMITER_OF_PERMISSION_TARGET = "(";

    /**
     * Separates schema from object, as in "dbo.Orders".
     */
    public static final String SCHEMA_DELIMITER = ".";

    /**
     * Opens a bracketed T-SQL identifier, which lets names hold spaces or reserved words. The
     * closing "]" is not held here.
     */
    public static final String ENCLOSURE_FOR_DATABASE_OBJECTS = "[";

    /**
     * T-SQL class-scope syntax, as in "REVOKE SELECT ON SCHEMA::dbo FROM r".
     */
    public static final String SEPARATOR_FOR_REVOKING_DATABASE_ROLE_PERMS = "::";

    /**
     * Same text as the class_desc value 'SERVER' and the fallback securable produced by
     * SERVER_PERMISSION_QUERY.
     */
    public static final String SERVER = "SERVER";

    public static final String DB_FIXED_ROLE = "DBFixedRole";

    /**
     * Must equal the alias schema_name in PERMISSION_QUERY, or the column lookup finds nothing.
     */
    public static final String SCHEMA_NAME = "schema_name";

    /**
     * Must equal the alias obj_schema_name in PERMISSION_QUERY.
     */
    public static final String OBJECT_SCHEMA_NAME = "obj_schema_name";

    /**
     * Application attribute key.
     */
    public static final String APPEND_HOST_NAME = "appendHostName";

    /**
     * The column name returned by both RIGHTS_QUERY and PERMISSION_QUERY. Renaming it breaks reads
     * from either result.
     */
    public static final String PERMISSION_NAME = "permission_name";


    // Prevent instantiation of this class.
    private MSSQLConstants() {
    }
}
