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

-- Third-party app sign-in: platform users by the open id and uid of the light-app platform.
ALTER TABLE t_sec_user ADD COLUMN IF NOT EXISTS fopenid VARCHAR(100);
ALTER TABLE t_sec_user ADD COLUMN IF NOT EXISTS fuid BIGINT;

-- Authenticator plug-ins by IM type (2 DingTalk, 3 WeCom, 4 WeLink, 6 Feishu): pluginconfig 1 built-in, 2 pluginname.
CREATE TABLE IF NOT EXISTS bos_thirdapp_plugin (
    id BIGINT PRIMARY KEY,
    imtype INT,
    pluginconfig VARCHAR(10),
    pluginname VARCHAR(200)
);

-- App credentials of the third-party apps.
CREATE TABLE IF NOT EXISTS bos_dd_config (
    id BIGINT PRIMARY KEY,
    appkey VARCHAR(100),
    appsecret VARCHAR(200),
    enable CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS bos_wxqy_config (
    id BIGINT PRIMARY KEY,
    corpid VARCHAR(100),
    agentid VARCHAR(100),
    corpsecret VARCHAR(200),
    enable CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS cts_wxqyh (
    id BIGINT PRIMARY KEY,
    corpid VARCHAR(100),
    agentid VARCHAR(100),
    corpsecret VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS cts_wxgzh (
    id BIGINT PRIMARY KEY,
    appid VARCHAR(100),
    secret VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS bos_fly_book_config (
    id BIGINT PRIMARY KEY,
    appid VARCHAR(100),
    app_secret VARCHAR(200),
    enable CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS bos_welink_config (
    id BIGINT PRIMARY KEY,
    client_id VARCHAR(100),
    client_secret VARCHAR(200),
    enable CHAR(1) DEFAULT '1'
);

-- Third-party users bound to platform users: the entity (imtype 3 WeCom) and the table (FIMTypeID 1 WeChat official account).
CREATE TABLE IF NOT EXISTS bas_immapping (
    id BIGINT PRIMARY KEY,
    userid BIGINT,
    openid VARCHAR(100),
    encryopenid VARCHAR(100),
    imtype INT
);
CREATE TABLE IF NOT EXISTS t_bas_immapping (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    fopenid VARCHAR(100),
    fimtypeid INT
);

-- SSO plug-in configured for a third-party client.
CREATE TABLE IF NOT EXISTS third_sso_auth_config (
    id BIGINT PRIMARY KEY,
    client_id VARCHAR(100),
    accountid VARCHAR(100),
    ssoplugin VARCHAR(200),
    enable CHAR(1) DEFAULT '1'
);

-- Failed third-party app sign-ins.
CREATE TABLE IF NOT EXISTS bos_thirdapp_log (
    id BIGINT PRIMARY KEY,
    thirdtype BIGINT,
    apptype VARCHAR(50),
    corpid VARCHAR(100),
    agentid VARCHAR(100),
    errorcode VARCHAR(50),
    resourceid VARCHAR(100),
    message VARCHAR(2000),
    url VARCHAR(500),
    createtime TIMESTAMP
);
