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
    fisforbidden CHAR(1) DEFAULT '0',
    fusertype VARCHAR(20),
    fisactived CHAR(1) DEFAULT '0'
);

-- v3 open-API third-party apps: client id (fnumber) and secret.
CREATE TABLE IF NOT EXISTS t_open_thirdapp (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fsecret VARCHAR(100),
    fenable CHAR(1) DEFAULT '1'
);

-- Password state of each user, kept by the password strategy.
CREATE TABLE IF NOT EXISTS t_sec_user_u (
    fid BIGINT PRIMARY KEY,
    fpswstrategyid BIGINT DEFAULT 0,
    fpsweffectivedate TIMESTAMP,
    ferrcount INT DEFAULT 0,
    fislocked CHAR(1) DEFAULT '0',
    flockedtime TIMESTAMP,
    fpassword VARCHAR(200),
    fpswhisstr VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS t_perm_pswstrategy (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fstatus CHAR(1),
    fenable CHAR(1) DEFAULT '1',
    fdefault CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fdisablerid BIGINT,
    fmasterid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fdisabledate TIMESTAMP,
    fminlength INT DEFAULT 6,
    fisletter CHAR(1) DEFAULT '0',
    fisnumber CHAR(1) DEFAULT '0',
    fisspecial CHAR(1) DEFAULT '0',
    fhascaseletter CHAR(1) DEFAULT '0',
    fweakpsw CHAR(1) DEFAULT '0',
    frepeattimes INT DEFAULT 0,
    flogincheckstgy CHAR(1) DEFAULT '0',
    fneedverifycode CHAR(1) DEFAULT '0',
    fenablegraphiccode CHAR(1) DEFAULT '0',
    fenablesmscode CHAR(1) DEFAULT '0',
    fenablelock CHAR(1) DEFAULT '0',
    flockcount INT DEFAULT 0,
    flockterm INT DEFAULT 0,
    fvercodectrl INT DEFAULT 0,
    fsmscount INT DEFAULT 0,
    fvalidity INT DEFAULT 0,
    fforewarnday INT DEFAULT 0,
    fisrequirechange CHAR(1) DEFAULT '0',
    floginoptions VARCHAR(100),
    fcustompswstrategy VARCHAR(200),
    fpswparam VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS t_perm_pswstrategy_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(10),
    fname VARCHAR(100),
    fdescription VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_perm_weakpsw (
    fpsw VARCHAR(100) PRIMARY KEY
);

-- Entities read and saved through the query helpers: a property per column. The user entity bos_user has no
-- table of its own: it is read and saved as t_sec_user and its password part t_sec_user_u.

-- Agreements (type 1) and privacy policies (type 2); locale and country hold their numbers.
CREATE TABLE IF NOT EXISTS bos_privacy_policy (
    id BIGINT PRIMARY KEY,
    type VARCHAR(10),
    status CHAR(1),
    locale VARCHAR(20),
    country VARCHAR(20),
    version VARCHAR(50),
    content_tag CLOB
);

CREATE TABLE IF NOT EXISTS bos_user_privacy_record (
    id BIGINT PRIMARY KEY,
    userid BIGINT,
    privacypolicyid BIGINT,
    optime TIMESTAMP,
    optype VARCHAR(10),
    clienttype VARCHAR(20),
    localeid VARCHAR(20),
    opflag CHAR(1),
    synstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS bos_smc_onlinesession_his (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    userid BIGINT,
    logintime TIMESTAMP
);

-- Domains an open-API app may be sent back to after sign-in.
CREATE TABLE IF NOT EXISTS t_open_ssoip (
    fappnumber VARCHAR(50),
    fdomainip VARCHAR(200)
);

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

-- SSO configurations: the plug-in of a third-party client, and where and as whom it signs in.
CREATE TABLE IF NOT EXISTS third_sso_auth_config (
    id BIGINT PRIMARY KEY,
    appid VARCHAR(100),
    accountid VARCHAR(100),
    ssoplugin VARCHAR(200),
    enable CHAR(1) DEFAULT '1',
    url VARCHAR(500),
    appsecret VARCHAR(500),
    thirduser VARCHAR(100),
    userflag VARCHAR(10)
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

-- Open APIs: their URL, and whether guests may call them; apps and the users they may act for.
CREATE TABLE IF NOT EXISTS t_open_api (
    fid BIGINT PRIMARY KEY,
    furl VARCHAR(200),
    fguest CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_open_appuser (
    fappid BIGINT,
    fuserid VARCHAR(50)
);

-- Share links of pages: the user a visitor acts as, until the share expires.
CREATE TABLE IF NOT EXISTS nocode_share (
    id VARCHAR(50) PRIMARY KEY,
    userid BIGINT,
    enable CHAR(1) DEFAULT '1',
    expiretime TIMESTAMP
);

-- Addresses a user may sign in from; a user without rows may sign in from anywhere.
CREATE TABLE IF NOT EXISTS t_sec_ipcontrol (
    fuserid BIGINT,
    fip VARCHAR(50)
);

-- Users' own choice of the new portal.
CREATE TABLE IF NOT EXISTS bos_portal_setting (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    userid BIGINT,
    newportal CHAR(1) DEFAULT '0'
);

-- Forms a third-party app's users are routed to; the form columns hold form numbers.
CREATE TABLE IF NOT EXISTS third_app_route_schemes (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    thirdappid VARCHAR(100),
    enable CHAR(1) DEFAULT '1',
    sourceform VARCHAR(100),
    destform VARCHAR(100),
    mobilesourceform VARCHAR(100),
    mobiledestform VARCHAR(100)
);

-- A user's ids on the light-app platform: open id and user id.
ALTER TABLE t_sec_user ADD COLUMN IF NOT EXISTS fopenid VARCHAR(100);
ALTER TABLE t_sec_user ADD COLUMN IF NOT EXISTS fuid VARCHAR(100);
