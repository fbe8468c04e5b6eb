-- Stand-in data for tries: users and a v3 app of the account 100001.
MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fphone, femail, forgid, fenable, fisforbidden)
    KEY (fid) VALUES (1001, 'U1001', 'zhangsan', 'Zhang San', '13800000001', 'zhangsan@example.com', 100, '1', '0');
MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fphone, femail, forgid, fenable, fisforbidden)
    KEY (fid) VALUES (1002, 'U1002', 'lisi', 'Li Si', '13800000002', 'lisi@example.com', 100, '0', '0');
MERGE INTO t_open_thirdapp (fid, fnumber, fsecret, fenable) KEY (fid) VALUES (2001, 'demo_app', 'demo_secret', '1');
