-- The stand-in database's tables: just the tables and columns that the module's SQL names.
CREATE TABLE t_openapi_statdata_sum (fapiid BIGINT, ftype INT);
CREATE TABLE T_OPEN_APPAUTHORIZE (FID BIGINT PRIMARY KEY, FBIZAPP VARCHAR(64), FISFORBIDDEN CHAR(1));
CREATE TABLE t_openapi_asyncdata (fid BIGINT PRIMARY KEY, finputpara VARCHAR, foutputpara VARCHAR);
