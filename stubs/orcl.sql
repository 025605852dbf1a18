-- Stand-in for the Oracle source database of MileMex: a PostgreSQL database (orcl) seen through
-- the stand-in JDBC driver (stubs/java/orastandin). It gives the dictionary views and functions
-- the project reads, computed from PostgreSQL's catalog and this script's own tables, and records
-- every committed change of the tables outside the system schemas in sys.stb_change, in order,
-- with growing SCNs, as redo does; the XStream and OLR stand-ins read it from there.
--
-- Set up, as a superuser:  createdb -h 127.0.0.1 -U postgres orcl
--                          psql -h 127.0.0.1 -U postgres -d orcl -f stubs/orcl.sql
-- The Oracle user is hr (password hr), its schema hr; name it as orausername.

do $$ begin
  if not exists (select 1 from pg_roles where rolname = 'hr') then
    create role hr login superuser password 'hr';
  end if;
end $$;
create schema if not exists hr authorization hr;
create schema if not exists sys;
do $$ begin
  execute format('alter database %I set search_path = "$user", public, sys', current_database());
end $$;
set search_path = "$user", public, sys;

-- change capture ---------------------------------------------------------------------------
create sequence if not exists sys.stb_scn;
create table if not exists sys.stb_change (
  scn bigint primary key,          -- SCN of the change
  xid bigint not null,             -- transaction
  owner text not null,
  table_name text not null,
  op text not null,                -- INSERT, UPDATE, DELETE or TRUNCATE
  change_time timestamptz not null default clock_timestamp(),
  old_values jsonb,                -- every column
  new_values jsonb                 -- INSERT: every column, UPDATE: the changed ones and ALWAYS log groups
);
create index if not exists stb_change_xid on sys.stb_change(xid);
create table if not exists sys.stb_commit (
  xid bigint primary key,
  scn bigint not null unique,      -- commit SCN, above every SCN of its changes
  commit_time timestamptz not null
);
-- log groups that "alter table ... add supplemental log group" made
create table if not exists sys.dba_log_groups (
  owner text not null,
  log_group_name text not null,
  table_name text not null,
  log_group_type text not null default 'USER LOG GROUP',
  always text,
  generated text not null default 'USER NAME',
  log_columns text[],
  primary key (owner, log_group_name)
);

create or replace function sys.stb_row() returns trigger language plpgsql security definer as $$
declare
  o jsonb;
  n jsonb;
begin
  if tg_op <> 'INSERT' then o := to_jsonb(old); end if;
  if tg_op = 'INSERT' then
    n := to_jsonb(new);
  elsif tg_op = 'UPDATE' then
    select coalesce(jsonb_object_agg(e.key, e.value), '{}') into n
      from jsonb_each(to_jsonb(new)) e
     where e.value is distinct from o -> e.key
        or e.key in (select lower(c) from sys.dba_log_groups g, unnest(g.log_columns) c
                      where g.owner = upper(tg_table_schema) and g.table_name = upper(tg_table_name)
                        and g.always = 'ALWAYS');
  end if;
  insert into sys.stb_change(scn, xid, owner, table_name, op, old_values, new_values)
  values (nextval('sys.stb_scn'), txid_current(), upper(tg_table_schema), upper(tg_table_name), tg_op, o, n);
  return null;
end $$;

create or replace function sys.stb_truncate() returns trigger language plpgsql security definer as $$
begin
  insert into sys.stb_change(scn, xid, owner, table_name, op)
  values (nextval('sys.stb_scn'), txid_current(), upper(tg_table_schema), upper(tg_table_name), 'TRUNCATE');
  return null;
end $$;

-- runs at commit: one commit SCN a transaction; the lock keeps commit SCNs in the order in which
-- the transactions become visible
create or replace function sys.stb_on_commit() returns trigger language plpgsql security definer as $$
begin
  if not exists (select 1 from sys.stb_commit where xid = txid_current()) then
    perform pg_advisory_xact_lock(7312001);
    insert into sys.stb_commit(xid, scn, commit_time) values (txid_current(), nextval('sys.stb_scn'), clock_timestamp());
  end if;
  return null;
end $$;
drop trigger if exists stb_commit on sys.stb_change;
create constraint trigger stb_commit after insert on sys.stb_change
  deferrable initially deferred for each row execute function sys.stb_on_commit();

create or replace function sys.stb_capture(t regclass) returns void language plpgsql as $$
begin
  execute format('create or replace trigger stb_row after insert or update or delete on %s for each row execute function sys.stb_row()', t);
  execute format('create or replace trigger stb_truncate before truncate on %s for each statement execute function sys.stb_truncate()', t);
end $$;

create or replace function sys.stb_capture_new() returns event_trigger language plpgsql as $$
declare
  r record;
begin
  for r in select c.objid from pg_event_trigger_ddl_commands() c join pg_class t on t.oid = c.objid
            where c.object_type = 'table' and t.relkind = 'r'
              and c.schema_name not in ('sys', 'pg_catalog', 'information_schema')
              and c.schema_name not like 'pg\_%' loop
    perform sys.stb_capture(r.objid::regclass);
  end loop;
end $$;
drop event trigger if exists ora2pg_capture;
create event trigger ora2pg_capture on ddl_command_end
  when tag in ('CREATE TABLE', 'CREATE TABLE AS', 'SELECT INTO') execute function sys.stb_capture_new();

do $$ begin
  perform sys.stb_capture(c.oid::regclass)
     from pg_class c join pg_namespace n on n.oid = c.relnamespace
    where c.relkind = 'r' and n.nspname not in ('sys', 'pg_catalog', 'information_schema') and n.nspname not like 'pg\_%';
end $$;

-- functions ---------------------------------------------------------------------------------
create or replace function sys.nvl(anyelement, anyelement) returns anyelement language sql immutable
  as 'select coalesce($1, $2)';
create or replace function sys.decode(text, text, text) returns text language sql immutable
  as 'select case when $1 is not distinct from $2 then $3 end';
create or replace function sys.decode(text, text, text, text) returns text language sql immutable
  as 'select case when $1 is not distinct from $2 then $3 else $4 end';
create or replace function sys.decode(text, text, text, text, text) returns text language sql immutable
  as 'select case when $1 is not distinct from $2 then $3 when $1 is not distinct from $4 then $5 end';
create or replace function sys.decode(text, text, text, text, text, text) returns text language sql immutable
  as 'select case when $1 is not distinct from $2 then $3 when $1 is not distinct from $4 then $5 else $6 end';
-- the commit time of the last transaction committed at or before the SCN
create or replace function sys.scn_to_timestamp(bigint) returns timestamp language sql stable
  as 'select coalesce((select commit_time::timestamp from sys.stb_commit where scn <= $1 order by scn desc limit 1), localtimestamp)';

-- dictionary --------------------------------------------------------------------------------
create or replace view sys.stb_tables as
  select c.oid, upper(n.nspname) owner, upper(c.relname) table_name, c.relkind, c.relpersistence, c.reltuples
    from pg_class c join pg_namespace n on n.oid = c.relnamespace
   where c.relkind in ('r', 'p') and n.nspname not in ('sys', 'pg_catalog', 'information_schema')
     and n.nspname not like 'pg\_%';

create or replace view sys.dba_tables as
  select owner, table_name, greatest(reltuples, 0)::bigint num_rows,
         (case when reltuples > 0 then pg_relation_size(oid) / reltuples else 0 end)::bigint avg_row_len,
         case relkind when 'p' then 'YES' else 'NO' end partitioned, null::text iot_type,
         'DISABLED'::text row_movement, 'VALID'::text status,
         case relpersistence when 't' then 'Y' else 'N' end temporary, 'N'::text secondary,
         'NO'::text nested, 'NO'::text dropped, 'NO'::text external
    from sys.stb_tables;

create or replace view sys.all_tables as
  select owner, table_name, temporary from sys.dba_tables;

create or replace view sys.dba_tab_columns as
  select t.owner, t.table_name, upper(a.attname) column_name,
         case
           when ty.typname in ('int2', 'int4', 'int8', 'numeric') then 'NUMBER'
           when ty.typname = 'float4' then 'BINARY_FLOAT'
           when ty.typname = 'float8' then 'BINARY_DOUBLE'
           when ty.typname = 'varchar' then 'VARCHAR2'
           when ty.typname = 'bpchar' then 'CHAR'
           when ty.typname = 'text' then 'CLOB'
           when ty.typname = 'bytea' then 'BLOB'
           when ty.typname = 'date' or (ty.typname = 'timestamp' and a.atttypmod = 0) then 'DATE'
           when ty.typname = 'timestamp' then 'TIMESTAMP(' || case when a.atttypmod < 0 then 6 else a.atttypmod end || ')'
           when ty.typname = 'timestamptz' then 'TIMESTAMP(' || case when a.atttypmod < 0 then 6 else a.atttypmod end || ') WITH TIME ZONE'
           else upper(ty.typname)
         end data_type,
         case
           when ty.typname in ('varchar', 'bpchar') and a.atttypmod > 4 then a.atttypmod - 4
           when ty.typname in ('varchar', 'text') then 4000
           when ty.typname = 'bpchar' then 1
           when ty.typname in ('date', 'timestamp') and a.atttypmod = 0 or ty.typname = 'date' then 7
           when ty.typname in ('timestamp', 'timestamptz') then 11
           else 22
         end data_length,
         case
           when ty.typname = 'numeric' and a.atttypmod > 4 then (a.atttypmod - 4) >> 16
           when ty.typname = 'int2' then 5
           when ty.typname = 'int4' then 10
           when ty.typname = 'int8' then 19
         end data_precision,
         case
           when ty.typname = 'numeric' and a.atttypmod > 4 then (a.atttypmod - 4) & 65535
           when ty.typname in ('int2', 'int4', 'int8') then 0
           when ty.typname in ('timestamp', 'timestamptz') and a.atttypmod <> 0 then case when a.atttypmod < 0 then 6 else a.atttypmod end
         end data_scale,
         case when a.attnotnull then 'N' else 'Y' end nullable, a.attnum column_id
    from sys.stb_tables t join pg_attribute a on a.attrelid = t.oid join pg_type ty on ty.oid = a.atttypid
   where a.attnum > 0 and not a.attisdropped;

create or replace view sys.dba_constraints as
  select t.owner, upper(k.conname) constraint_name, t.table_name,
         case k.contype when 'p' then 'P' when 'u' then 'U' when 'f' then 'R' else 'C' end constraint_type,
         'ENABLED'::text status, pg_get_constraintdef(k.oid) search_condition_vc,
         case when k.condeferrable then 'DEFERRABLE' else 'NOT DEFERRABLE' end deferrable,
         case when k.condeferred then 'DEFERRED' else 'IMMEDIATE' end deferred
    from pg_constraint k join sys.stb_tables t on t.oid = k.conrelid;

create or replace view sys.dba_cons_columns as
  select t.owner, upper(k.conname) constraint_name, t.table_name, upper(a.attname) column_name, c.position
    from pg_constraint k join sys.stb_tables t on t.oid = k.conrelid,
         unnest(k.conkey) with ordinality c(attnum, position)
         join pg_attribute a on a.attnum = c.attnum
   where a.attrelid = k.conrelid;

create or replace view sys.dba_sequences as
  select upper(schemaname) sequence_owner, upper(sequencename) sequence_name, min_value, max_value,
         increment_by, cache_size, coalesce(last_value + increment_by, start_value) last_number
    from pg_sequences
   where schemaname not in ('sys', 'pg_catalog', 'information_schema');

create or replace view sys.dba_xstream_out_support_mode as
  select owner, table_name object_name, 'FULL'::text support_mode from sys.stb_tables;

create or replace view sys.dba_data_files as
  select current_setting('data_directory') || '/' || pg_relation_filepath('sys.stb_change') file_name,
         'USERS'::text tablespace_name;

create or replace view sys."v$version" as
  select 'Oracle stand-in: ' || version() banner;

create or replace view sys."v$database" as
  select upper(current_database()) name, (select oid from pg_database where datname = current_database()) dbid;

create or replace view sys.nls_database_parameters as
  select 'NLS_CHARACTERSET'::text parameter,
         case pg_encoding_to_char(encoding) when 'UTF8' then 'AL32UTF8' else pg_encoding_to_char(encoding) end value
    from pg_database where datname = current_database();

create or replace view sys.dual as
  select 'X'::text dummy, clock_timestamp() systimestamp;

-- archived logs: the rows are the user's (rman, log switches are not run here); the deletion
-- block sets deleted to YES
create table if not exists sys."v$archived_log" (
  recid bigint primary key, stamp bigint, name text, "thread$" int default 1, "sequence$" bigint,
  "resetlogs_change$" bigint default 0, "first_change$" bigint, "next_change$" bigint,
  block_size bigint default 512, blocks bigint, dictionary_begin text default 'NO',
  dictionary_end text default 'NO', archived text default 'YES', deleted text default 'NO',
  status text default 'A'
);
create table if not exists sys.dba_logmnr_log ("sequence$" bigint, keep text);
create table if not exists sys."v$rman_status" (status text);

-- the capture is the event trigger above; an outbound server is a session attached through the
-- XStream stand-in
create or replace view sys."v$xstream_outbound_server" as
  select upper(substr(application_name, 12)) server_name,
         case state when 'active' then 'SENDING CHANGES' else 'WAITING FOR CLIENT REQUESTS' end state
    from pg_stat_activity where application_name like 'XStreamOut %';
create or replace view sys."v$xstream_capture" as
  select upper(evtname::text) capture_name, case evtenabled when 'D' then 'DISABLED' else 'CAPTURING CHANGES' end state,
         1 logminer_id
    from pg_event_trigger where evtfoid = 'sys.stb_capture_new'::regproc;
create or replace view sys."v$logmnr_session" as
  select 1 session_id, 'ACTIVE'::text session_state, (select count(*) from sys.stb_commit) available_txn;

grant usage on schema sys to public;
grant select on all tables in schema sys to public;
