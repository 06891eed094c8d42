-- Tables the JDBC example application reads (H2). Run before the first command:
--   java -cp target/security.jar org.h2.tools.RunScript -url jdbc:h2:./target/jdbc-example;DATABASE_TO_LOWER=TRUE -user sa -script examples/jdbc/init.sql
DROP TABLE IF EXISTS user_groups;
DROP TABLE IF EXISTS users;
DROP TABLE IF EXISTS groups;
DROP TABLE IF EXISTS user_delta;
CREATE TABLE users (id VARCHAR(32) PRIMARY KEY, name VARCHAR(100), email VARCHAR(100), dept VARCHAR(50), status VARCHAR(10));
CREATE TABLE groups (name VARCHAR(32) PRIMARY KEY, description VARCHAR(100));
CREATE TABLE user_groups (user_id VARCHAR(32), groups VARCHAR(32));
CREATE TABLE user_delta (id VARCHAR(32), action VARCHAR(16));
INSERT INTO users VALUES ('u1001', 'Ada Lovelace', 'ada@example.test', 'Engineering', 'active');
INSERT INTO users VALUES ('u1002', 'Alan Turing', 'alan@example.test', 'Research', 'active');
INSERT INTO users VALUES ('u1003', 'Grace Hopper', 'grace@example.test', 'Engineering', 'disabled');
INSERT INTO groups VALUES ('admins', 'Administrators');
INSERT INTO groups VALUES ('dev', 'Developers');
INSERT INTO user_groups VALUES ('u1001', 'admins');
INSERT INTO user_groups VALUES ('u1001', 'dev');
INSERT INTO user_groups VALUES ('u1002', 'dev');
INSERT INTO user_delta VALUES ('u1002', 'Modify');
