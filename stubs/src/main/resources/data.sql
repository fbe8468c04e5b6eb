-- Stand-in data for tries: users and a v3 app of the account 100001.
MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fphone, femail, forgid, fenable, fisforbidden)
    KEY (fid) VALUES (1001, 'U1001', 'zhangsan', 'Zhang San', '13800000001', 'zhangsan@example.com', 100, '1', '0');
MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fphone, femail, forgid, fenable, fisforbidden)
    KEY (fid) VALUES (1002, 'U1002', 'lisi', 'Li Si', '13800000002', 'lisi@example.com', 100, '0', '0');
MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fphone, femail, forgid, fenable, fisforbidden)
    KEY (fid) VALUES (1003, 'U1003', 'wangwu', 'Wang Wu', '13800000003', 'wangwu@example.com', 100, '1', '0');
MERGE INTO t_open_thirdapp (fid, fnumber, fsecret, fenable) KEY (fid) VALUES (2001, 'demo_app', 'demo_secret', '1');
-- zhangsan's light-app open id, and an SSO configuration for another platform instance at the sign-in stand-in.
UPDATE t_sec_user SET fopenid = 'open1001' WHERE fid = 1001;
MERGE INTO third_sso_auth_config (id, appid, accountid, ssoplugin, url, appsecret, thirduser, userflag, enable) KEY (id)
    VALUES (3001, 'sso_demo', 'other01', 'kd.bos.login.sso.MultiTenantSSOAuth', 'http://localhost:8090/platform', 'sso_demo_secret', 'sso', '1', '1');
-- A WeCom configuration at the sign-in stand-in, and zhangsan's link to the WeCom user wx1001 (QR-scan login).
MERGE INTO bos_wxqy_config (id, corpid, agentid, corpsecret, enable) KEY (id) VALUES (99001, 'wxcorp', '1000001', 'wxcorp_secret', '1');
MERGE INTO t_bas_immapping (fid, fuserid, fopenid, fimtypeid) KEY (fid) VALUES (99001, 1001, 'wx1001', 3);
-- The users' password part: a strategy that locks after three wrong passwords for 30 minutes.
MERGE INTO t_perm_pswstrategy (fid, fnumber, fenable, fenablelock, flockcount, flockterm) KEY (fid) VALUES (4001, 'lock3', '1', '1', 3, 30);
MERGE INTO t_sec_user_u (fid, fpswstrategyid, fpsweffectivedate) KEY (fid) VALUES (1001, 4001, CURRENT_TIMESTAMP), (1002, 4001, CURRENT_TIMESTAMP);
-- The user agreement and the privacy policy users sign.
MERGE INTO bos_privacy_policy (id, type, status, locale, version, content_tag) KEY (id)
    VALUES (4101, '1', '1', 'zh_CN', 'v1', '<p>User agreement</p>'), (4102, '2', '1', 'zh_CN', 'v1', '<p>Privacy policy</p>');
