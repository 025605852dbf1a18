/*
 * Holds settings for one table, with no methods: name fields, column maps keyed in both
 * directions, a condition with an EvalEx Expression and a Rhino script, context, scope and
 * bindings, and fields prefixed disc_.
 */
package milemex;

import com.ezylang.evalex.Expression;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

public class table {

  String ora_schemaDora_table;
  String pg_schema;
  String pg_table;
  String pg_name;
  String[] split;
  String slot;
  char ignore_updcnt0 = 'N';
  HashMap <String, column> o2pCol = new HashMap<String,column>();
  HashMap <String, String> p2oCol = new HashMap<String,String>();

  String condition = null;
  Expression cond_exp = null;
  Script scrpt = null;
  Context ctx = null;
  ScriptableObject scope = null;
  HashMap<String, Object> cond_binds=null;

  String[] disc_binds =  null;
  String disc_cmpld = null;
  char disc_db = '\0';
  Integer discQno = null;

  char disc_mode = '\0';

  char disc_upd_src = '\0';

}
