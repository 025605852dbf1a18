package milemex;

/**
 * DDL for the release tables and the server-side export and import routines.
 */
public class Prepare
{

	/**
	 * Import side of a release, fed one JSON row per call. The header row must come first in the
	 * session. It checks that the release's xout equals p_xout and that release_no is above every
	 * release already imported for that xout. It then inserts a new release row, ignoring the
	 * header's own release_id, and stores the new id with set_config(..., false). That setting
	 * lasts for the whole session, not just the transaction, so later rows in the same session
	 * attach to that release. Rows are recognised only by their leading characters, so the part
	 * key must be the first key with no leading whitespace. For example '{"02-tab-' is 9
	 * characters. Tab and col rows probe keys 001 to 100 and store the first one present. Storing
	 * the same part twice for one release fails on release_data_pk.
	 */
	static public final String READ_RELEASE="CREATE OR REPLACE FUNCTION public.ora2pg_imp_release_row(p_row text, p_xout text)\n" + 
			" RETURNS void\n" + 
			" LANGUAGE plpgsql\n" + 
			" SECURITY DEFINER\n" + 
			"AS $function$\n" + 
			"declare\n" + 
			"jsr json;\n" + 
			"relrec public.ora2pg_settings_release%rowtype;\n" + 
			"reldatarec public.ora2pg_settings_release_data%rowtype;\n" + 
			"tabpart_key text;\n" + 
			"maxrn bigint;\n" + 
			"tmp text;\n" + 
			"tabparts int;\n" + 
			"begin\n" + 
			"  if substring(p_row,1,12)='{\"01-header\"' then\n" + 
			"   jsr=(p_row::json)->'01-header';\n" + 
			"   tabparts=jsr->>'tab_parts';\n" + 
			"  -- raise notice 'tp=%',tabparts;\n" + 
			"   relrec.xout=jsr->>'xout';\n" + 
			"   relrec.imp_exp='i';\n" + 
			"   relrec.release_no=jsr->>'release_no';\n" + 
			"   relrec.release_date=jsr->>'release_date';\n" + 
			"   relrec.import_date=now()::timestamp;\n" + 
			"   relrec.notes=jsr->>'notes';\n" + 
			"   relrec.release_id=jsr->>'release_id';\n" + 
			"   if p_xout!=relrec.xout then\n" + 
			"    raise exception using MESSAGE ='Relese Xout = '||relrec.xout||', but current Xout='||p_xout ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" + 
			"   end if;\n" + 
			"   select max(release_no) into maxrn from public.ora2pg_settings_release where xout=relrec.xout and imp_exp='i';\n" + 
			"   if maxrn>=relrec.release_no then\n" + 
			"    raise exception using MESSAGE ='Relese № = '||relrec.release_no||', but Release №'||maxrn||' already imported' ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" + 
			"   end if;\n" + 
			"   insert into public.ora2pg_settings_release(xout,imp_exp,release_no,release_date,import_date,notes) \n" + 
			"   values(relrec.xout,relrec.imp_exp,relrec.release_no,relrec.release_date,relrec.import_date,relrec.notes)\n" + 
			"   returning release_id into reldatarec.release_id;\n" + 
			"   reldatarec.data=jsr::text;\n" + 
			"   reldatarec.destination='01-header';\n" + 
			"   insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			"   perform set_config('ORA2PG.RELEASE_ID',reldatarec.release_id::text,false);\n" + 
			"   --raise notice 'id=%',current_setting('ORA2PG.RELEASE_ID',false);\n" + 
			"   return;\n" + 
			"  else\n" + 
			"   select current_setting('ORA2PG.RELEASE_ID',false) into tmp;\n" + 
			"   if tmp is null or tmp='' then\n" + 
			"    raise exception using MESSAGE ='Release header not found' ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" + 
			"   else\n" + 
			"    reldatarec.release_id=tmp::bigint;\n" + 
			"   end if;\n" + 
			"  end if;\n" 
			+ "if substring(p_row,1,9)='{\"02-tab-' then\n"
			+ "   for i in 1..100 loop\n"
			+ "    tabpart_key='02-tab-'||lpad(i::text,3,'0');\n" 
			+ "    jsr=p_row::json->tabpart_key;\n" + 
			"    if (jsr::text!='[NULL]' and jsr::text is not null ) then\n" + 
			"     reldatarec.destination=tabpart_key;\n" + 
			"     reldatarec.data=jsr::text;\n" + 
			"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			"     return;\n" + 
			"    end if;\n" + 
			"   end loop;\n" + 
			"end if;\n" + 
			"if substring(p_row,1,9)='{\"03-col-' then\n" + 
			"   for i in 1..100 loop\n" + 
			"    tabpart_key='03-col-'||lpad(i::text,3,'0');\n" + 
			"    jsr=p_row::json->tabpart_key;\n" + 
			"    if (jsr::text!='[NULL]' and jsr::text is not null ) then\n" + 
			"     reldatarec.destination=tabpart_key;\n" + 
			"     reldatarec.data=jsr::text;\n" + 
			"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			"     return;\n" + 
			"    end if;\n" + 
			"   end loop;\n" + 
			"end if;\n" +
			
			"if substring(p_row,1,12)='{\"04-params\"' then\n" + 
			" reldatarec.destination='04-params';\n" + 
			" jsr=p_row::json->'04-params';\n" + 
			" reldatarec.data=jsr::text;\n" + 
			"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			" return; \n" +
			"end if;\n" + 
			
			"if substring(p_row,1,13)='{\"05-errhndl\"' then\n" + 
			" reldatarec.destination='05-errhndl';\n" + 
			" jsr=p_row::json->'05-errhndl';\n" + 
			" reldatarec.data=jsr::text;\n" + 
			"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			" return;\n" +
			"end if;\n" +
			"end;\n" + 
			"$function$\n" + 
			";";
	/**
	 * Export side. A non-null p_id rebuilds that release: its header fields are updated and its
	 * old data rows deleted. Tables are paged 500 at a time by (ora_schema, ora_table). Each page
	 * becomes one row named by its page number padded to 3 digits, so tables 501 to 1000 land in
	 * '02-tab-002'. Columns use the same table pages, so '03-col-002' holds the columns of exactly
	 * those tables. Each loop stops at the first empty page, where json_agg yields null. That is
	 * why tab_parts is portion_no-1: 1200 tables give pages 1 to 3, and page 4 ends the loop, so
	 * tab_parts is 3. XStreamRuleType becomes 'schemas' only when no outbound-server script for
	 * this xout contains 'schemas(1):=null;'.
	 */
	static public final String MAKE_RELEASE="CREATE OR REPLACE PROCEDURE public.ora2pg_make_release(IN p_id bigint, IN p_xout text, IN p_no bigint, IN p_date timestamp without time zone DEFAULT (now())::timestamp without time zone, IN p_notes text DEFAULT NULL::text)\n" + 
			" LANGUAGE plpgsql\n" + 
			" SECURITY DEFINER\n" + 
			"AS $procedure$\n" + 
			"declare\n" + 
			" relrec public.ora2pg_settings_release%rowtype;\n" + 
			" reldatarec public.ora2pg_settings_release_data%rowtype;\n" + 
			" tabcnt int=0;\n" + 
			" ofst int=0;\n" + 
			" portion int=500;\n" + 
			" tabrec record; \n" + 
			" colrec record;\n" + 
			" portion_no int=0;\n" + 
			" XStreamRuleType text='tables';\n" +
			"begin\n" +
			
			"select case count(*)::text when '0' then 'schemas' \n" + 
			"else 'tables' end into XStreamRuleType\n" + 
			"from public.ora2pg_scripts s where xout=p_xout\n" + 
			"and destination like '%Create XStream outbound server'\n" + 
			"and script like '%schemas(1):=null;%';\n" + 
			"if not found then  XStreamRuleType='tables';end if;\n" +
			
			"  relrec.xout=p_xout;\n" + 
			"  relrec.imp_exp='e';\n" + 
			"  relrec.release_no=p_no;\n" + 
			"  relrec.release_date=p_date;\n" + 
			"  relrec.notes=p_notes;\n" + 
			"  if p_id is not null then\n" + 
			"   reldatarec.release_id=p_id;\n" + 
			"   update public.ora2pg_settings_release set \n" + 
			"    release_no=relrec.release_no,\n" + 
			"    release_date=relrec.release_date,\n" + 
			"    notes=relrec.notes\n" + 
			"   where release_id=p_id;\n" + 
			"   delete from  public.ora2pg_settings_release_data where release_id=p_id;\n" + 
			"  else\n" + 
			"  insert into public.ora2pg_settings_release(release_no,imp_exp,xout,release_date,notes) \n" + 
			"  values (relrec.release_no,relrec.imp_exp,relrec.xout,relrec.release_date,relrec.notes)\n" + 
			"  returning release_id into reldatarec.release_id;\n" + 
			"  end if;\n" + 
			"  --reldatarec.destination='01-header';\n" + 
			"  --reldatarec.data=json_object('01-header' value json_strip_nulls(to_json(relrec)))::text;\n" + 
			"  --insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" + 
			"  <<L>>\n" + 
			"  loop\n" + 
			"  portion_no=portion_no+1;\n" + 
			"  for tabrec in (\n" + 
			"select json_agg(row_to_json(t.*)) tjs from \n" + 
			" (select * from public.ora2pg_tab  order by ora_schema,ora_table offset ofst limit portion)t\n" + 
			")\n" + 
			"loop\n" + 
			"--raise notice 'tls=%',tabrec.tjs;\n" + 
			"  if tabrec.tjs is null or  tabrec.tjs::text is null or \n" + 
			" tabrec.tjs::text='null' or  tabrec.tjs::text='NULL' or  tabrec.tjs::text='[NULL]'\n" + 
			" then exit L;end if;\n"+
			"  reldatarec.destination='02-tab-'||lpad(portion_no::text,3,'0');\n" + 
			"  reldatarec.data=json_object(('02-tab-'||lpad(portion_no::text,3,'0')) value tabrec.tjs)::text;\n" + 
			"  insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" + 
			"end loop;\n" + 
			"  ofst=ofst+portion;\n" + 
			"  end loop;\n" + 
			"portion_no=0;\n" + 
			"ofst=0;\n" + 
			"<<C>>\n" + 
			"loop\n" + 
			" portion_no=portion_no+1;\n" + 
			" for colrec in (select json_agg(row_to_json(c.*)) tjs from public.ora2pg_col c\n" + 
			"where exists (select 1 from (\n" + 
			"select t.ora_schema,t.ora_table from public.ora2pg_tab t order by ora_schema,ora_table offset ofst limit portion\n" + 
			")q \n" + 
			"where q.ora_schema=c.ora_schema and q.ora_table=c.ora_table\n" + 
			"order by c.ora_schema,c.ora_table,c.ora_column)\n" + 
			") loop\n"+
			"    if colrec.tjs is null or  colrec.tjs::text is null or \n"+
			" colrec.tjs::text='null' or  colrec.tjs::text='NULL' or  colrec.tjs::text='[NULL]'\n"+
			" then exit C;end if;\n"+
			"  reldatarec.destination='03-col-'||lpad(portion_no::text,3,'0');\n" + 
			"  reldatarec.data=json_object(('03-col-'||lpad(portion_no::text,3,'0')) value colrec.tjs)::text;\n" + 
			" insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" + 
			"  end loop;\n" + 
			"  ofst=ofst+portion;\n" + 
			"end loop;\n" +
			"  reldatarec.destination='01-header';\n" + 
			"  reldatarec.data=json_object('01-header' value json_strip_nulls((to_jsonb(relrec)\n" + 			
			"||json_object('XStreamRuleType' value XStreamRuleType)::jsonb\n"+
			"||json_object('tab_parts' value portion_no-1)::jsonb)::json))::text;\n" + 
			"  insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
			
			"reldatarec.destination='04-params';\n" + 
			"select \n" + 
			"json_object('04-params' value\n" + 
			"json_agg(row_to_json(p.*))) into reldatarec.data from public.ora2pg_proc_par p where xout=p_xout;\n" + 
			"insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" + 
			
			"reldatarec.destination='05-errhndl';\n" + 
			"select \n" + 
			"json_object('05-errhndl' value\n" + 
			"json_agg(row_to_json(h.*))) into reldatarec.data from public.ora2pg_errhndl h where xout=p_xout;\n" + 
			"insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
			
			"end;\n" + 
			"$procedure$\n" + 
			";";

	
	/**
	 * release_uk allows one export and one import with the same release_no per xout. The table
	 * names come from Main.cfg when this class is initialised, so Main.cfg must be loaded before
	 * Prepare is first touched.
	 */
	static public final String RELEASE_TAB="create table if not exists "+Main.cfg.ora2pg_settings_release+"("
			+ "release_id serial not null,"
			+ "xout varchar(20) not null,"
			+ "imp_exp varchar(1) not null,"
			+ "release_no bigint not null,"
			+ "release_date timestamp not null,"
			+ "import_date timestamp,"
			+ "apply_date timestamp,"
			+ "apply_error text," 
			+ "notes text,"
			+ "apply_report text,"
			+ "apply_sql_script text,"
			+ "constraint release_pk primary key(release_id),"
			+ "constraint release_uk unique (xout,imp_exp,release_no))";
	/**
	 * Holds one row per release part, keyed by destination such as '01-header' or '02-tab-001'.
	 * Deleting a release removes its parts.
	 */
	static public final String RELEASE_DATA_TAB="create table if not exists "+Main.cfg.ora2pg_settings_release_data+"("
			+ "release_id int not null,"
			+ "data text not null,"
			+ "destination text not null,"
			+ "constraint release_data_pk primary key(release_id,destination),"
			+ "CONSTRAINT release_data_fk FOREIGN KEY (release_id) REFERENCES "+Main.cfg.ora2pg_settings_release+"(release_id) ON DELETE CASCADE)";			
	/**
	 * Holds one row per script line of a release, with its error if any. These rows are removed
	 * together with their release.
	 */
	static public final String RELEASE_SCRPT_ROW_TAB="create table if not exists "+Main.cfg.ora2pg_settings_release_script_row+"("
			+ "release_id int not null,"
			+ "data text not null,"
			+ "error text,"
			+ "destination text not null,"
			+ "constraint release_script_pk primary key(release_id,destination),"
			+ "CONSTRAINT release_script_fk FOREIGN KEY (release_id) REFERENCES "+Main.cfg.ora2pg_settings_release+"(release_id) ON DELETE CASCADE)";			
}
