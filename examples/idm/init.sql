-- Tables the IdM test application reads (H2). Run before the first command:
--   java -cp target/security.jar org.h2.tools.RunScript -url "jdbc:h2:./target/idm-example;DATABASE_TO_LOWER=TRUE" -user sa -script examples/idm/init.sql
DROP TABLE IF EXISTS idm_members;
DROP TABLE IF EXISTS idm_users;
DROP TABLE IF EXISTS idm_groups;
CREATE TABLE idm_users (id VARCHAR(32) PRIMARY KEY, fullname VARCHAR(100), email VARCHAR(100), dept VARCHAR(50));
CREATE TABLE idm_groups (id VARCHAR(32) PRIMARY KEY, name VARCHAR(100));
CREATE TABLE idm_members (user_id VARCHAR(32), group_id VARCHAR(32));
INSERT INTO idm_users VALUES ('jsmith', 'John Smith', 'jsmith@example.test', 'Sales');
INSERT INTO idm_users VALUES ('mjones', 'Mary Jones', 'mjones@example.test', 'IT');
INSERT INTO idm_groups VALUES ('g1', 'Sales Team');
INSERT INTO idm_groups VALUES ('g2', 'IT Admins');
INSERT INTO idm_members VALUES ('jsmith', 'g1');
INSERT INTO idm_members VALUES ('mjones', 'g1');
INSERT INTO idm_members VALUES ('mjones', 'g2');
