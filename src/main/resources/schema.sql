-- The stand-in database's tables: just the tables and columns that the module's SQL names.
CREATE TABLE T_OPEN_APPAUTHORIZE (FID BIGINT PRIMARY KEY, FBIZAPP VARCHAR(64), FISFORBIDDEN CHAR(1));
CREATE TABLE t_openapi_asyncdata (fid BIGINT PRIMARY KEY, finputpara VARCHAR, foutputpara VARCHAR);
CREATE TABLE t_open_3rdapps (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fenable VARCHAR(1), fisbasicauth VARCHAR(1));
CREATE TABLE t_open_3rdapps_basicauth (fentryid BIGINT PRIMARY KEY, fid BIGINT, fagentuserid BIGINT, fbasesigncode VARCHAR(500), fstatus VARCHAR(1));
CREATE TABLE T_OPENAPI_CALLBACK (fid BIGINT PRIMARY KEY, fapiid BIGINT, fthirdid BIGINT, fagentuserid BIGINT);
CREATE TABLE t_openapi_statdata_sum (fid BIGINT, ftype INT, fapiid BIGINT, fthirdid BIGINT);
