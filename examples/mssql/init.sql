-- SQL Server catalog views the MSSQL connector reads, as H2 tables (one database, master), for the
-- stand-in driver's mssql dialect (stubs/src/main/java/standin/jdbc/Mssql.java), which keeps them up to date.
--   java -cp target/security.jar org.h2.tools.RunScript -url "jdbc:h2:./target/mssql/master;MODE=MSSQLServer" -user sa -script examples/mssql/init.sql
DROP SCHEMA IF EXISTS sys CASCADE;
CREATE SCHEMA sys;
CREATE TABLE sys.server_principals (name VARCHAR(128) PRIMARY KEY, principal_id INT, sid VARBINARY(85), type CHAR(1), type_desc VARCHAR(60),
  is_disabled INT DEFAULT 0, create_date TIMESTAMP DEFAULT LOCALTIMESTAMP, modify_date TIMESTAMP DEFAULT LOCALTIMESTAMP,
  default_database_name VARCHAR(128), default_language_name VARCHAR(128), password VARCHAR(128));
CREATE TABLE sys.server_role_members (role_principal_id INT, member_principal_id INT);
CREATE TABLE sys.databases (name VARCHAR(128), database_id INT, owner_sid VARBINARY(85));
CREATE TABLE sys.database_principals (name VARCHAR(128) PRIMARY KEY, principal_id INT, type CHAR(1), type_desc VARCHAR(60), default_schema_name VARCHAR(128),
  create_date TIMESTAMP DEFAULT LOCALTIMESTAMP, modify_date TIMESTAMP DEFAULT LOCALTIMESTAMP, owning_principal_id INT, sid VARBINARY(85), is_fixed_role INT DEFAULT 0);
CREATE TABLE sys.database_role_members (role_principal_id INT, member_principal_id INT);
CREATE TABLE sys.server_permissions (class_desc VARCHAR(60), major_id INT, grantee_principal_id INT, grantor_principal_id INT, permission_name VARCHAR(128), state_desc VARCHAR(60));
CREATE TABLE sys.database_permissions (class_desc VARCHAR(60), major_id INT, grantee_principal_id INT, grantor_principal_id INT, permission_name VARCHAR(128), state_desc VARCHAR(60));
CREATE TABLE sys.all_objects (object_id INT, name VARCHAR(128), type_desc VARCHAR(60));
CREATE VIEW sys.sysusers AS SELECT name, sid, principal_id AS uid, CASE WHEN type = 'A' THEN 1 ELSE 0 END AS isapprole,
  CASE WHEN type = 'R' THEN 1 ELSE 0 END AS issqlrole, CASE WHEN type = 'S' THEN 1 ELSE 0 END AS issqluser FROM sys.database_principals;

INSERT INTO sys.databases VALUES ('master', 1, X'01');
INSERT INTO sys.server_principals (name, principal_id, sid, type, type_desc, default_database_name, default_language_name, password) VALUES
  ('sa', 1, X'01', 'S', 'SQL_LOGIN', 'master', 'us_english', 'secret'),
  ('public', 2, X'02', 'R', 'SERVER_ROLE', NULL, NULL, NULL),
  ('sysadmin', 3, X'03', 'R', 'SERVER_ROLE', NULL, NULL, NULL),
  ('securityadmin', 4, X'04', 'R', 'SERVER_ROLE', NULL, NULL, NULL),
  ('dbcreator', 5, X'05', 'R', 'SERVER_ROLE', NULL, NULL, NULL),
  ('alice', 260, X'0104', 'S', 'SQL_LOGIN', 'master', 'us_english', 'alice1'),
  ('bob', 261, X'0105', 'S', 'SQL_LOGIN', 'master', 'us_english', 'bob1');
-- principal_id of the next login (after the ones above); an id is never given twice
CREATE SEQUENCE sys.login_ids START WITH 262;
INSERT INTO sys.server_role_members VALUES (3, 1), (5, 260);
INSERT INTO sys.database_principals (name, principal_id, type, type_desc, default_schema_name, owning_principal_id, sid, is_fixed_role) VALUES
  ('dbo', 1, 'S', 'SQL_USER', 'dbo', NULL, X'01', 0),
  ('public', 0, 'R', 'DATABASE_ROLE', NULL, 1, X'02', 0),
  ('db_owner', 16384, 'R', 'DATABASE_ROLE', NULL, 1, X'03', 1),
  ('db_datareader', 16390, 'R', 'DATABASE_ROLE', NULL, 1, X'04', 1),
  ('alice', 5, 'S', 'SQL_USER', 'dbo', NULL, X'0104', 0);
INSERT INTO sys.database_role_members VALUES (16390, 5);
INSERT INTO sys.server_permissions VALUES ('SERVER', 0, 260, 1, 'VIEW SERVER STATE', 'GRANT');
INSERT INTO sys.database_permissions VALUES ('DATABASE', 0, 5, 1, 'CONNECT', 'GRANT');

CREATE ALIAS MSSQL_USE FOR "standin.jdbc.Mssql.use";
CREATE ALIAS MSSQL_CREATE_LOGIN FOR "standin.jdbc.Mssql.createLogin";
CREATE ALIAS MSSQL_ALTER_LOGIN FOR "standin.jdbc.Mssql.alterLogin";
CREATE ALIAS MSSQL_DROP_LOGIN FOR "standin.jdbc.Mssql.dropLogin";
CREATE ALIAS MSSQL_CREATE_USER FOR "standin.jdbc.Mssql.createUser";
CREATE ALIAS MSSQL_DROP_USER FOR "standin.jdbc.Mssql.dropUser";
CREATE ALIAS MSSQL_SRVROLE FOR "standin.jdbc.Mssql.serverRole";
CREATE ALIAS MSSQL_DBROLE FOR "standin.jdbc.Mssql.databaseRole";
