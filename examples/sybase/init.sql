-- Sybase ASE system tables the Sybase connector reads, as H2 tables of one database (master; every
-- database's sysusers/sysalternates are the ones here), for the stand-in driver's sybase dialect
-- (stubs/src/main/java/standin/jdbc/Sybase.java), which keeps them up to date.
--   java -cp target/security.jar org.h2.tools.RunScript -url "jdbc:h2:./target/sybase/master;MODE=MSSQLServer" -user sa -script examples/sybase/init.sql
CREATE TABLE syslogins (suid INT PRIMARY KEY, name VARCHAR(30) UNIQUE, fullname VARCHAR(30), dbname VARCHAR(30), status INT DEFAULT 0, language VARCHAR(30),
  crdate TIMESTAMP DEFAULT LOCALTIMESTAMP, lastlogindate TIMESTAMP, pwdate TIMESTAMP DEFAULT LOCALTIMESTAMP, lockdate TIMESTAMP, lockreason INT, password VARCHAR(30));
CREATE TABLE syssrvroles (srid INT PRIMARY KEY, name VARCHAR(30) UNIQUE, pwdate TIMESTAMP);
CREATE TABLE sysloginroles (suid INT, srid INT, status INT DEFAULT 0);
CREATE TABLE sysdatabases (name VARCHAR(30) PRIMARY KEY, dbid INT, status INT DEFAULT 0, status2 INT DEFAULT 0);
CREATE TABLE sysusers (suid INT, uid INT PRIMARY KEY, gid INT, name VARCHAR(30) UNIQUE);
CREATE TABLE sysalternates (suid INT, altsuid INT);
CREATE TABLE sysroles (id INT, lrid INT);
CREATE TABLE syslanguages (name VARCHAR(30));
CREATE TABLE monitorconfig (option_name VARCHAR(60), config_value INT, Num_free INT, Num_active INT);

INSERT INTO sysdatabases (name, dbid) VALUES ('master', 1);
INSERT INTO syslanguages VALUES ('us_english');
INSERT INTO monitorconfig VALUES ('number of open databases', 12, 12, 1), ('aux scan descriptors', 256, 250, 6);
INSERT INTO syslogins (suid, name, fullname, dbname, language, password) VALUES
  (1, 'sa', NULL, 'master', 'us_english', NULL), (2, 'alice', 'Alice Adams', 'master', 'us_english', 'alice1'),
  (3, 'bob', 'Bob Brown', 'master', 'us_english', 'bob1');
INSERT INTO syssrvroles (srid, name) VALUES (0, 'sa_role'), (1, 'sso_role'), (2, 'oper_role'), (33, 'app_role');
INSERT INTO sysloginroles (suid, srid) VALUES (1, 0), (1, 1), (2, 2);
INSERT INTO sysusers (suid, uid, gid, name) VALUES (-2, 0, 0, 'public'), (1, 1, 0, 'dbo'), (-2, 16384, 16384, 'sales'), (2, 3, 16384, 'alice');
INSERT INTO sysalternates VALUES (3, 1);

CREATE ALIAS SUSER_NAME FOR "standin.jdbc.Sybase.suserName";
CREATE ALIAS USER_NAME FOR "standin.jdbc.Sybase.userName";
CREATE ALIAS SYB_USE FOR "standin.jdbc.Sybase.use";
CREATE ALIAS SYB_ADDLOGIN FOR "standin.jdbc.Sybase.addLogin";
CREATE ALIAS SYB_DROPLOGIN FOR "standin.jdbc.Sybase.dropLogin";
CREATE ALIAS SYB_ADDUSER FOR "standin.jdbc.Sybase.addUser";
CREATE ALIAS SYB_DROPUSER FOR "standin.jdbc.Sybase.dropUser";
CREATE ALIAS SYB_ADDALIAS FOR "standin.jdbc.Sybase.addAlias";
CREATE ALIAS SYB_DROPALIAS FOR "standin.jdbc.Sybase.dropAlias";
CREATE ALIAS SYB_CHANGEGROUP FOR "standin.jdbc.Sybase.changeGroup";
CREATE ALIAS SYB_MODIFYLOGIN FOR "standin.jdbc.Sybase.modifyLogin";
CREATE ALIAS SYB_PASSWORD FOR "standin.jdbc.Sybase.password";
CREATE ALIAS SYB_LOCKLOGIN FOR "standin.jdbc.Sybase.lockLogin";
CREATE ALIAS SYB_ROLE FOR "standin.jdbc.Sybase.role";
CREATE ALIAS SYB_CREATE_ROLE FOR "standin.jdbc.Sybase.createRole";
CREATE ALIAS SYB_DROP_ROLE FOR "standin.jdbc.Sybase.dropRole";
