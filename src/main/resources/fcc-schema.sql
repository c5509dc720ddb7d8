-- The tables that the task transfer audit updates by SQL.
create table if not exists t_fcc_planexecutionuserid (fentryid bigint, fbasedataid bigint);
create table if not exists t_fcc_checkflow_det_entry (fid bigint, fentryid bigint, fmaindutytor bigint);
