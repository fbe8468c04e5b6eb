-- Tables of an account's database that the login module reads and writes.
CREATE TABLE IF NOT EXISTS t_sec_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fusername VARCHAR(50),
    ftruename VARCHAR(100),
    fphone VARCHAR(30),
    femail VARCHAR(100),
    forgid BIGINT DEFAULT 0,
    fenable CHAR(1) DEFAULT '1',
    fisforbidden CHAR(1) DEFAULT '0'
);

-- v3 open-API third-party apps: client id (fnumber) and secret.
CREATE TABLE IF NOT EXISTS t_open_thirdapp (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fsecret VARCHAR(100),
    fenable CHAR(1) DEFAULT '1'
);
